/*
 * Serializable list of PersonNearby with a success flag; the list is null until assigned, and
 * sorting it follows PersonNearby's descending book_num order.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class PersonNearbyGroup implements Serializable {
    private static final long serialVersionUID = 6368827104237655934L;
    public ArrayList<PersonNearby> personNearbyList;
    public boolean isSuccess;
}
