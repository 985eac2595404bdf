package com.jalvora.id_638564403804898758.modules.mrcap.hereweare;

import com.google.android.gms.maps.model.LatLng;

/**
 * One location of the here-we-are list. Sorts nearest first by its formatted distance; items
 * without a distance go last.
 */
public class MrCapHereWeAreItems implements Comparable<MrCapHereWeAreItems> {

    private final String title;
    private final LatLng pos;
    /**
     * null until setDistance is called. Because it can change, the sort order of a list can change
     * after a position fix.
     */
    private String distance;

    public MrCapHereWeAreItems(String title, LatLng pos) {
        this.title = title;
        this.pos = pos;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPos() {
        return pos;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * @param distance text from Util.getDistanceFormatted, e.g. "< 0.1 km", "2.5km", "2,5km", "3mi"
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    @Override
    public int compareTo(MrCapHereWeAreItems another) {
        // Items without a usable distance compare as infinity, so they sort after every real
        // distance and are equal among themselves.
        return Double.compare(parseDistance(distance), parseDistance(another.distance));
    }

    private static double parseDistance(String distance) {
        if (distance == null) {
            return Double.POSITIVE_INFINITY;
        }
        // "< 0.1 km" counts as 0, nearer than any parsed value.
        if (distance.trim().startsWith("<")) {
            return 0;
        }
        try {
            // Only digits, dots and commas are kept, and a comma becomes the decimal point:
            // "2,5km" gives 2.5 and "3mi" gives 3. The unit is dropped before comparing.
            return Double.parseDouble(distance.replaceAll("[^0-9.,]", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            // Text that still does not parse sorts like a missing distance.
            return Double.POSITIVE_INFINITY;
        }
    }
}
