/*
 * Holds the value types the map modules build for points of interest, and the info window adapter
 * they install. POI and TargetValue have private constructors, so the static factories are the way
 * to create them. The adapter factory hands the adapter only the content part of the design. The
 * adapter looks up each marker whose window opens by its position in the markersByPos map it
 * shares with its caller, then builds the window from that POI and the location given at creation.
 */
package com.jalvora.id_638564403804898758.modules.modulehelpers;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.font.CustomTextView;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * Map points of interest, their link targets, and the info window the map modules show for them.
 */
public class MapHandlers {

    /**
     * images and image are not shown by the info window, so they are not kept.
     */
    public static POI instantiatePOI(LatLng[] positions, JSONArray images, String image, String markerType, String title, String description, TargetValue targetValue) {
        return new POI(positions, markerType, title, description, targetValue);
    }

    /**
     * The name is not used by any caller, so it is not kept.
     */
    public static TargetValue instantiateTargetValue(String modType, String name, String id) {
        return new TargetValue(modType, id);
    }

    public static APSMapInfoWindowAdapter getAPSMapInfoWindowAdapter(Context context, JsonHelper helper, HashMap<LatLng, POI> markersByPos, Location myLocation) {
        // myLocation is stored in a final field, so the distance shown is always measured from the
        // location passed here.
        return new APSMapInfoWindowAdapter(context, helper.getDesign().getContent(), markersByPos, myLocation);
    }

    /**
     * A point of interest. Used as a map key by identity.
     */
    public static class POI {
        /**
         * An array, so one point of interest can hold several positions.
         */
        private final LatLng[] positions;
        private final String markerType;
        private final String title;
        private final String description;
        private final TargetValue targetValue;

        private POI(LatLng[] positions, String markerType, String title, String description, TargetValue targetValue) {
            this.positions = positions;
            this.markerType = markerType;
            this.title = title;
            this.description = description;
            this.targetValue = targetValue;
        }

        public LatLng[] getPositions() {
            return positions;
        }

        public String getMarkerType() {
            return markerType;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public TargetValue getTargetValue() {
            return targetValue;
        }
    }

    /**
     * The module a point of interest opens.
     */
    public static class TargetValue {
        private final String modType;
        private final String id;

        private TargetValue(String modType, String id) {
            this.modType = modType;
            this.id = id;
        }

        public String getModType() {
            return modType;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Info window contents: the title, the description and, when the user's location is known,
     * the distance to the marker, in the design's content colours and fonts. Markers that are not
     * in the map get the default window.
     */
    public static class APSMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final Context context;
        private final JsonHelper.Content content;
        /**
         * The caller's own map, not a copy made here. Lookups use the marker's LatLng, which
         * compares by latitude and longitude values, so a marker matches only if it sits exactly
         * at the key position.
         */
        private final HashMap<LatLng, POI> markersByPos;
        /**
         * May be null, in which case the distance line is left out.
         */
        private final Location myLocation;

        private APSMapInfoWindowAdapter(Context context, JsonHelper.Content content, HashMap<LatLng, POI> markersByPos, Location myLocation) {
            this.context = context;
            this.content = content;
            this.markersByPos = markersByPos;
            this.myLocation = myLocation;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // null keeps the default frame around getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            POI poi = markersByPos.get(marker.getPosition());
            if (poi == null) {
                // Returning null from getInfoContents lets the map show its default contents for
                // markers not in the map.
                return null;
            }
            int padding = Units.dpToPx(context, 8);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.setBackgroundColor(Color.parseColor(content.getColors().getForeground()));

            layout.addView(getTextView(poi.getTitle(), content.getFonts().getSubtitle(), content.getColors().getSubtitle()));
            // A null or empty description adds no line, so the window can hold just the title.
            if (poi.getDescription() != null && !poi.getDescription().isEmpty()) {
                layout.addView(getTextView(poi.getDescription(), content.getFonts().getText(), content.getColors().getText()));
            }
            if (myLocation != null) {
                // distanceTo returns metres to the marker's position, and
                // Util.getDistanceFormatted turns that into the text shown. The provider name
                // "poi" is only a label.
                Location to = new Location("poi");
                to.setLatitude(marker.getPosition().latitude);
                to.setLongitude(marker.getPosition().longitude);
                layout.addView(getTextView(Util.getDistanceFormatted(myLocation.distanceTo(to)), content.getFonts().getDetail(), content.getColors().getDetail()));
            }
            return layout;
        }

        /**
         * Sizes here are in sp, so they follow the user's font scale, unlike the dp sizes used
         * elsewhere.
         */
        private CustomTextView getTextView(String text, JsonHelper.FontProperties font, String color) {
            CustomTextView textView = new CustomTextView(context);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.getSize());
            textView.setTextColor(Color.parseColor(color));
            textView.setFontStyle(font.getName());
            return textView;
        }
    }
}
