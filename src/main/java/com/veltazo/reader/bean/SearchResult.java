/*
 * Serializable result: total, a SearchResultItem list that is null until assigned, a sort type and
 * a correction string.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResult implements Serializable {
    private static final long serialVersionUID = 3762355746941400337L;
    public int total;
    public ArrayList<SearchResultItem> items;
    public int sortType;
    public String correction;
}
