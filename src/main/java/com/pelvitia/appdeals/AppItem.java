/*
 * Immutable value object holding one deal's fields, set once by a constructor and read through
 * getters; the nine-argument constructor delegates to the ten-argument one with ad set to 0.
 */
package com.pelvitia.appdeals;

/**
 * One deal of the list, as the API's items and AppDealsDb's rows describe it. getAd() is 1 for an
 * ad row and 0 for a regular one.
 */
public class AppItem {

    private final int id;
    private final String pkg;
    private final String icon;
    private final String title;
    private final String descr;
    /**
     * The list price; the tests expect it shown struck through beside current, e.g. $1.99 next to
     * $0.99.
     */
    private final float price;
    private final float current;
    private final float rating;
    private final int downloads;
    private final int ad;

    public AppItem(int id, String pkg, String icon, String title, String descr, float price,
                   float current, float rating, int downloads) {
        // Callers that give no ad value get a regular row, since 0 marks a regular deal.
        this(id, pkg, icon, title, descr, price, current, rating, downloads, 0);
    }

    public AppItem(int id, String pkg, String icon, String title, String descr, float price,
                   float current, float rating, int downloads, int ad) {
        this.id = id;
        this.pkg = pkg;
        this.icon = icon;
        this.title = title;
        this.descr = descr;
        this.price = price;
        this.current = current;
        this.rating = rating;
        this.downloads = downloads;
        this.ad = ad;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescr() {
        return descr;
    }

    public float getPrice() {
        return price;
    }

    public float getCurrent() {
        return current;
    }

    public float getRating() {
        return rating;
    }

    public int getDownloads() {
        return downloads;
    }

    public int getAd() {
        return ad;
    }
}
