/*
 * Serializable record of a position, profile strings, distance and book_num, with a natural order
 * by book_num.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

public class PersonNearby implements Serializable, Comparable<PersonNearby> {
    private static final long serialVersionUID = 2890813906680449634L;
    public double latitude;
    public double longitude;
    public String user_img;
    public String nickname;
    public String udid;
    public long book_num;
    public double distance;
    public String address;
    public String bookname;

    /**
     * Subtracts this from another, so sorting puts larger book_num first: comparing 3 with 5 gives
     * 2, placing the 3 after the 5.
     */
    @Override
    public int compareTo(PersonNearby another) {
        return (int) (another.book_num - this.book_num);
    }
}
