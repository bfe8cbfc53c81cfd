/*
 * Serializable record of names, source, status, latest chapter, image, ids and counts; countFollow
 * and itemType start at 0, and every other field starts at its Java default.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

public class SearchResultItem implements Serializable {
    private static final long serialVersionUID = 1677756427875423009L;
    public String name;
    public String category;
    public String classes;
    public String site;
    public String author;
    public String status;
    public long lastTime;
    public String lastChapterName;
    public String imgUrl;
    public String descriptin;
    public int gid;
    public int nid;
    public int countFollow=0;
    public int siteCount;
    public int chapterCount;
    public int itemType=0;
}
