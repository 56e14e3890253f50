/*
 * Passenger row persisted through Sugar ORM, where extending SugarRecord gives the class save,
 * load and delete behaviour and maps its fields to table columns. Being Serializable also lets a
 * row be passed between screens.
 */
package com.zensavel.mobile.datamodel;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Passenger row of a trip, typed to itself like the other SugarRecord rows.
 */
public class TripPassengers extends SugarRecord<TripPassengers> implements Serializable {

    private String Passenger_Name;
    private String Seat_Num;
    private String GENDER_TYPE;
    /**
     * Age is held as text, not as a number.
     */
    private String Age;
    private String ticket;

    /**
     * Sugar ORM creates instances reflectively when it reads rows, and that needs this no-argument
     * constructor.
     */
    public TripPassengers() {
    }

    /**
     * Sets four of the fields; ticket stays null until setTicket is called.
     */
    public TripPassengers(String passenger_Name, String seat_Num, String GENDER_TYPE, String age) {
        Passenger_Name = passenger_Name;
        Seat_Num = seat_Num;
        this.GENDER_TYPE = GENDER_TYPE;
        Age = age;
    }

    public String getPassenger_Name() {
        return Passenger_Name;
    }

    public void setPassenger_Name(String passenger_Name) {
        Passenger_Name = passenger_Name;
    }

    public String getSeat_Num() {
        return Seat_Num;
    }

    public void setSeat_Num(String seat_Num) {
        Seat_Num = seat_Num;
    }

    public String getGENDER_TYPE() {
        return GENDER_TYPE;
    }

    public void setGENDER_TYPE(String GENDER_TYPE) {
        this.GENDER_TYPE = GENDER_TYPE;
    }

    public String getAge() {
        return Age;
    }

    public void setAge(String age) {
        Age = age;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
