// Stand-in for the Tune SDK's TuneEvent: an event name with its revenue and currency.
package com.tune;

public class TuneEvent {

    private final String eventName;
    private double revenue;
    private String currencyCode;

    public TuneEvent(String eventName) {
        this.eventName = eventName;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }
}
