package com.zensavel.mobile.utils;

import java.util.Calendar;

/**
 * A card as entered for payment. It is valid when the number passes the Luhn check, the brand is
 * known from its prefix, the expiry month has not ended and the CVV has the brand's length.
 */
public class CreditCard {
    private final String number;
    private final int expiryMonth;
    private final int expiryYear;
    private final String cvv;

    /**
     * The expiry year may have two or four digits; the holder name is not checked.
     */
    public CreditCard(String number, int expiryMonth, int expiryYear, String cvv, String holderName) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear < 100 ? expiryYear + 2000 : expiryYear;
        this.cvv = cvv;
    }

    public boolean isValid() {
        CardType type = CardType.fromCardNumber(number);
        return new CardNumberValidator(number).isValid() && type != CardType.UNKNOWN
                && isValidExpiry() && cvv != null && cvv.matches("[0-9]{" + type.cvvLength + "}");
    }

    /**
     * A card works until the last day of its expiry month.
     */
    private boolean isValidExpiry() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return expiryMonth >= 1 && expiryMonth <= 12
                && (expiryYear > year || (expiryYear == year && expiryMonth >= month));
    }
}
