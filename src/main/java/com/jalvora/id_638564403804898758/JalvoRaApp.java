/*
 * Holds one scanned app entry, with its id, name, icon URI and scan date, and orders entries by
 * scan date with the newest first.
 */
package com.jalvora.id_638564403804898758;

import java.util.GregorianCalendar;

public class JalvoRaApp implements Comparable<JalvoRaApp>{
    private String id;
    private String appName;
    private String imageAppIconURI;
    /**
     * Only the name and the icon URI have setters; the id and the scan date stay as constructed.
     */
    private final GregorianCalendar scanDate;

    public JalvoRaApp(String id, String appName, GregorianCalendar scanDate, String imageAppIconURI) {
        this.id = id;
        this.appName = appName;
        this.scanDate = scanDate;
        this.imageAppIconURI = imageAppIconURI;
    }

    public String getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public GregorianCalendar getScanDate() {
        return scanDate;
    }

    public String getImageAppIconURI() {
        return imageAppIconURI;
    }

    public void setImageAppIconURI(String imageAppIconURI) {
        this.imageAppIconURI = imageAppIconURI;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Compares the other entry's date against this one, reversing the natural order, so a later
     * scan sorts before an earlier one.
     */
    @Override
    public int compareTo(JalvoRaApp another) {
        return another.getScanDate().compareTo(this.getScanDate());
    }
}
