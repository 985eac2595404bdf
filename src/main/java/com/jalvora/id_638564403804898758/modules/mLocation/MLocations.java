/*
 * Shows a module's configured locations as markers on a Google Map, optionally with the user's own
 * position. The module JSON arrives through onRedrawView and is parsed into POI-to-MarkerOptions
 * pairs. Meanwhile the MapView loads asynchronously and a Play Services client connects for
 * location. The inner MapState collects these separate events (map ready, data parsed, location
 * found or declined) and draws markers and places the camera through setupMap(true) once the map
 * and data are ready and location is ready or refused. The marker tables are static, so all
 * instances share them; cleanUp drops them when the view is destroyed, except once after a
 * configuration change.
 */
package com.jalvora.id_638564403804898758.modules.mLocation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.application.util.locationhandling.LocationCheck;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.jalvora.id_638564403804898758.modules.ModulesList;
import com.jalvora.id_638564403804898758.modules.modulehelpers.MapHandlers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the listener for client connection, fused location updates, the
 * my-location button and map readiness, so each callback below reads and updates the same fields.
 */
@SuppressWarnings("ResourceType")
public class MLocations extends MainFragment
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback {

    /**
     * Set in onConfigurationChanged; cleanUp reads it and resets it to false.
     */
    private boolean isRotating = false;
    /**
     * Request code passed to requestPermissions in MapState and matched in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION = 254;

    /**
     * Static, so it is built once by enableLocationRequests and reused by every instance.
     */
    private static LocationRequest REQUEST;
    /**
     * Resources
     */
    View rootView;
    /**
     * Created in doInitialLayout, so it is null until the first onCreateView; setupMap checks for
     * that.
     */
    private MapState mapState;
    ProgressBar progressBar;
    /**
     * Google Play Services
     */
    private Location myLocation;
    /**
     * Assigned only in onMapReady; the MapState gate calls setupMap(true) only after that callback
     * has set the map-ready flag.
     */
    private GoogleMap map;
    private MapView mapView;
    /**
     * Keyed by marker position so an info-window click can find its POI from marker.getPosition();
     * two POIs with the same first point share one key, and the later put wins.
     */
    private static HashMap<LatLng, MapHandlers.POI> mapMarkers;
    /**
     * Built in doInitialLayout, connected in onResume and disconnected in onPause.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Kept so onPause can dismiss the dialog if it is still showing.
     */
    private AlertDialog requestGPSDialog;
    /**
     * Stays null when the module settings lack show_current_location; every reader checks for
     * null.
     */
    MapSettings mapSettings;
    /**
     * Handles returned by map.addMarker, kept so a redraw or cleanUp can remove the drawn markers.
     */
    static ArrayList<Marker> markers;
    /**
     * Built by initializeLocations; a value carries a position only for "marker" types whose first
     * point parsed.
     */
    private static HashMap<MapHandlers.POI, MarkerOptions> pOIs;

    /**
     * Builds the shared request lazily: an update every 5000 ms, accepting updates as often as 16
     * ms apart, at balanced power. Because of the null check, later calls keep the first settings.
     */
    private void enableLocationRequests() {
        if (REQUEST == null) {
            REQUEST = LocationRequest.create()
                    .setInterval(5000)
                    .setFastestInterval(16)
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mapView is assigned in doInitialLayout, which runs from onCreateView, so on a new
        // instance this branch is skipped and doInitialLayout forwards the bundle instead.
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is reused. On later calls the old root is detached from its
        // previous parent, because a view can have only one parent and the container will add it
        // again.
        if (rootView == null) {
            doInitialLayout(inflater, container, savedInstanceState);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // When state is being restored, the spinner is hidden at once instead of waiting for the
        // MapState gate.
        if (savedInstanceState != null) {
            progressBar.setVisibility(View.GONE);
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects on every resume; onConnected carries on the location setup.
        mGoogleApiClient.connect();
        if (mapView != null) {
            mapView.onResume();
            // setupMap(false) only refreshes the my-location layer and the last known fix. It does
            // not redraw markers.
            if (!mapState.isNoLocation() && checkLocationPermission()) {
                enableLocationRequests();
                this.setupMap(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This flag makes the next onDestroyView skip cleanUp once.
        isRotating = true;
        super.onConfigurationChanged(newConfig);
    }

    private void cleanUp() {
        // After a rotation this call does nothing except reset the flag. Otherwise the static
        // tables become null, and addMarkersToMap does nothing until setupMap(true) creates
        // mapMarkers again.
        if (isRotating) {
            isRotating = false;
        } else {
            if (mapMarkers != null) {
                mapMarkers = null;
            }
            if (markers != null) {
                if (mapView != null && !markers.isEmpty()) {
                    for (Marker marker : markers) {
                        marker.remove();
                    }
                }
                markers = null;
            }
            if (pOIs != null) {
                pOIs = null;
            }
        }
    }

    @Override
    public void onPause() {
        // Disconnecting also ends the fused location subscription registered on this client.
        mGoogleApiClient.disconnect();
        if (mapView != null) {
            mapView.onPause();
        }
        if (requestGPSDialog != null && requestGPSDialog.isShowing()) {
            requestGPSDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * The markers stay on the map while the screen is only paused (for example while the location
     * settings are open); they are dropped with the view and rebuilt when the view is shown again.
     */
    @Override
    public void onDestroyView() {
        this.cleanUp();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed after the fragment's own teardown.
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    private void doInitialLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Steps in order: reset the marker list, build the client (onResume connects it), inflate
        // the layout, register this for onMapReady, then create the state tracker.
        markers = new ArrayList<>();
        // Specifies which Google Play services APIs the
        // app will use
        mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        rootView = inflater.inflate(R.layout.generic_map, container, false);
        mapView = (MapView) rootView.findViewById(R.id.mapViewGenericMap);
        mapView.getMapAsync(this);
        mapView.onCreate(savedInstanceState);
        mapState = new MapState();

        progressBar = (ProgressBar) rootView.findViewById(R.id.mapviewProgress);
        // Tints the spinner with the dominant color from the layout helper; SRC_IN keeps the
        // drawable's shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(Util.findDominantColor(this.getLayoutHelper())), android.graphics.PorterDuff.Mode.SRC_IN);
    }

    private void checkLocationSetup() {
        // Device location is off, so a dialog that cannot be dismissed offers the settings screen
        // or a map without location.
        if (!Util.isLocationEnabled(this.getActivity())) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            final String message = this.getString(R.string.mdirection_no_gps);

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(this.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            if (!isDetached() && MLocations.this.getActivity() != null) {
                                // Request code 1919 is matched in onActivityResult, which checks
                                // again after the user returns.
                                MLocations.this.getActivity().startActivityForResult(intent, 1919);
                            }
                        }
                    }
            );
            builder.setNegativeButton(this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                    if (!isDetached()) {
                        // Cancel puts the screen in no-location mode and clears locationReady, so
                        // the gate can complete without waiting for a fix.
                        mapState.setState(true, 9893);
                        mapState.setState(false, 9892);
                        noLocationToast();
                    }
                }
            });
            requestGPSDialog = builder.create();
            requestGPSDialog.show();
        } else {
            // With location on, only the permission is checked here and the result is discarded;
            // the request itself is made by MapState when the gate completes.
            checkLocationPermission();
        }
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        // The spinner is hidden before parsing, so it is already gone if parsing throws and
        // parseReady stays false.
        progressBar.setVisibility(View.GONE);
        // parseReady is cleared first, so the set at the end of initializeLocations counts as a
        // new event and can complete the gate again.
        mapState.setState(false, 9894);
        if (moduleData != null) {
            try {
                this.initializeLocations(moduleData.getModuleData(), moduleData.getModuleClasses());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initializeLocations(JSONObject module, JSONObject entryClass) throws JSONException {
        JSONObject modJsonPrefs = module.getJSONObject("settings");
        JSONArray locationObjects = entryClass.getJSONArray("locations");
        // The three map settings are read only when show_current_location is present; zoom_level
        // and starts_at_current must then exist, or the getters throw.
        if (modJsonPrefs.has("show_current_location")) {
            mapSettings = new MapSettings(
                    modJsonPrefs.getBoolean("show_current_location"),
                    modJsonPrefs.getInt("zoom_level"),
                    modJsonPrefs.getBoolean("starts_at_current")
            );
        }
        pOIs = new HashMap<>();
        for (int i = 0; i < locationObjects.length(); i++) {
            JSONObject currentLocation = locationObjects.getJSONObject(i);
            // Each pos entry holds lat and lng. An entry that fails to parse stays null in
            // positions while the other points are kept.
            JSONArray jsonArrayPos = currentLocation.getJSONArray("pos");
            LatLng[] positions = new LatLng[jsonArrayPos.length()];
            for (int y = 0; y < jsonArrayPos.length(); y++) {
                try {
                    positions[y] = new LatLng(
                            jsonArrayPos.getJSONObject(y).getDouble("lat"),
                            jsonArrayPos.getJSONObject(y).getDouble("lng")
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // images is optional; image, marker_type, title and description are required, and
            // getString throws if one is missing.
            MapHandlers.POI poi = MapHandlers.instantiatePOI(
                    positions,
                    currentLocation.has("images") ? currentLocation.getJSONArray("images") : null,
                    currentLocation.getString("image"),
                    currentLocation.getString("marker_type"),
                    currentLocation.getString("title"),
                    currentLocation.getString("description"),
                    getTargetValue(currentLocation)
            );
            // Example: {"marker_type":"marker","pos":[{"lat":1.5,"lng":2.5}],...} gives options at
            // (1.5, 2.5) titled with the location's title.
            MarkerOptions markerOptions = new MarkerOptions();
            // Only "marker" types get a position, taken from their first point. Other types, and a
            // marker whose first point did not parse, add no position to their options.
            if (poi.getMarkerType().equals("marker") && poi.getPositions()[0] != null) {
                markerOptions.position(poi.getPositions()[0]);
            }
            markerOptions.title(poi.getTitle());
            pOIs.put(poi, markerOptions);
        }
        // When location should be shown, the device setting is checked and the shared request
        // prepared. Otherwise noLocation is set so the gate does not wait for a fix.
        if (mapSettings != null && mapSettings.isShowLocation()) {
            checkLocationSetup();
            this.enableLocationRequests();
        } else {
            mapState.setState(true, 9893);
        }
        // parseReady is set last, after noLocation may already be set, so this call can be the one
        // that completes the gate.
        mapState.setState(true, 9894);
    }

    private boolean checkLocationPermission() {
        return Util.checkPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Subscribes this fragment to fused updates on the shared request, then takes the last known
     * fix. zoomToMyLocation does nothing when that fix is null.
     */
    private void initiateLocationServices() {
        if (Util.checkPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.enableLocationRequests();
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            zoomToMyLocation();
        }
    }

    private void zoomToMyLocation() {
        if (myLocation != null) {
            // Having a fix marks the location step ready, whatever the settings say.
            mapState.setState(true, 9892);
            //It is ok to zoom, although user specified not to show current location
            if (mapSettings != null && mapSettings.isStartAtCurrentLocation()) {
                float nMax = map.getMaxZoomLevel();
                float nMin = map.getMinZoomLevel();
                float oMin = 0;
                float oMax = 100;
                float oValue = mapSettings.getZoomLevel();

                float oRange = oMax - oMin;
                float nRange = nMax - nMin;
                // Maps the 0–100 zoom setting linearly onto the map's zoom range. For example,
                // setting 50 with min 2 and max 21 gives 50 * 19 / 100 + 2 = 11.5.
                float newValue = (((oValue - oMin) * nRange) / oRange) + nMin;

                // The camera centers on the fix with a 30 degree tilt and bearing 0.
                CameraPosition cp = new CameraPosition(
                        new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
                        newValue,
                        30,
                        0
                );
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
            }
        }
    }

    private void fitMapBetweenPoints() {
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        boolean didIncludePoint = false;
        // Bounds cover every drawn marker position, plus the current fix when one is known.
        for (HashMap.Entry<LatLng, MapHandlers.POI> entry : mapMarkers.entrySet()) {
            latLngBoundsBuilder.include(entry.getKey());
            didIncludePoint = true;
        }
        if (myLocation != null) {
            latLngBoundsBuilder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            didIncludePoint = true;
        }
        // If no point was added, building the bounds is skipped, because building an empty
        // LatLngBounds throws. The 50 padding goes through Units.dpToPx before use.
        if (this.getActivity() != null && didIncludePoint) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), Units.dpToPx(this.getActivity(), 50)));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after each connect started in onResume.
        if (!this.mapState.isNoLocation() && checkLocationPermission()) {
            this.initiateLocationServices();
        } else {
            //Location not wanted or not permitted; count the location step as done
            this.mapState.setState(true, 9892);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        /*
         * If our current location is null, we set it up.
         */
        if (LocationCheck.isBetterLocation(location, myLocation) && myLocation == null) {
            myLocation = location;
            // Connecting may have found no last known location; the first fix then completes the
            // location step.
            mapState.setState(true, 9892);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clears the map-ready flag, so the gate cannot complete until that flag is set again.
        this.mapState.setState(false, 9991);

    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Nothing is drawn here until setupMap(true) has created mapMarkers, so on a new screen
        // this call adds no markers.
        addMarkersToMap();
        if (myLocation != null) {
            mapState.setState(true, 9892);
        }
        // Setting map-ready may complete the gate, which calls setupMap(true) using the map
        // assigned above.
        mapState.setState(true, 9991);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION) {
            // A grant counts only if device location is also on. Otherwise a toast is shown and
            // the screen switches to no-location mode.
            if (this.checkLocationPermission() && Util.isLocationEnabled(this.getActivity())) {
                // If the gate already completed, this set can run setupMap(true) again, which
                // removes and redraws the markers.
                this.mapState.setState(true, 9892);
            } else {
                this.noLocationToast();
                this.mapState.setState(false, 9892);
                this.mapState.setState(true, 9893);
            }
        }
    }

    private void noLocationToast() {
        LayoutInflater layoutInflater = this.getActivity().getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.toast_no_position, (ViewGroup) this.getActivity().findViewById(R.id.toast_no_position_group));
        int offset = 0;
        // On tablets whose menu layout is "slideright", in landscape the toast moves right by half
        // the sidebar width; a 300 px sidebar gives an offset of 150.
        if (this.getResources().getBoolean(R.bool.is_tablet)) {
            if (this.getLayoutHelper().getMenu().getLayout().equals("slideright")) {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    offset = (int) (Units.getSideBarWidth(this.getActivity()) / 2.0F);
                }
            }
        }
        Toast toast = new Toast(this.getActivity().getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, offset, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    private void setupMap(boolean setupNew) {
        // The my-location layer is enabled only when the map exists, location is still wanted and
        // the permission is held.
        if (this.map != null && this.mapState != null && !this.mapState.isNoLocation() && this.checkLocationPermission()) {
            this.map.setOnMyLocationButtonClickListener(this);
            // The last known location may be null here. Later steps check myLocation before using
            // it. Back from another screen the client is still connecting; onConnected reads it
            // then.
            if (mGoogleApiClient.isConnected())
                this.myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            this.map.setMyLocationEnabled(true);
            this.map.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // Only the MapState gate passes true: it rebuilds the marker table and then places the
        // camera.
        if (setupNew) {
            mapMarkers = new HashMap<>();
            addMarkersToMap();
            // Zooms to the user when a zoom level other than -1 is set, location display is on and
            // the screen is not in no-location mode; otherwise it fits all points.
            if (mapSettings != null && mapSettings.getZoomLevel() != -1 && mapSettings.isShowLocation() && !this.mapState.isNoLocation()) {
                zoomToMyLocation();
            } else {
                fitMapBetweenPoints();
            }
        }
    }

    private void addMarkersToMap() {
        if (pOIs != null && mapMarkers != null) {
            if (markers == null) {
                markers = new ArrayList<>();
            }
            // The markers of an earlier setup are removed first, so a redraw does not stack them.
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
            for (HashMap.Entry<MapHandlers.POI, MarkerOptions> pOI : pOIs.entrySet()) {
                // Options without a position (another type, or a first point that did not parse)
                // cannot be drawn as a marker.
                if (pOI.getValue().getPosition() == null) continue;
                mapMarkers.put(pOI.getValue().getPosition(), pOI.getKey());
                markers.add(map.addMarker(pOI.getValue()));
            }
            // The adapter receives myLocation as it is now; a fix that arrives later reaches the
            // adapter only on the next redraw.
            MapHandlers.APSMapInfoWindowAdapter infoWindowAdapter = MapHandlers.getAPSMapInfoWindowAdapter(
                    this.getActivity(),
                    this.getHelper(),
                    mapMarkers,
                    this.myLocation);
            map.setInfoWindowAdapter(infoWindowAdapter);
            map.setOnInfoWindowClickListener(onInfoClick);
        }
    }

    /**
     * Finds the tapped POI by marker position. If it has a target, the module is downloaded when
     * its file is missing, using the class name that ModulesList gives for its mod_type, and the
     * container then switches to it.
     */
    GoogleMap.OnInfoWindowClickListener onInfoClick = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            File fileForModule;
            MapHandlers.POI pOI = mapMarkers.get(marker.getPosition());
            ModulesList modulesList = new ModulesList();
            if (pOI != null && pOI.getTargetValue() != null) {
                fileForModule = Util.getFile(MLocations.this.getActivity(), MLocations.this.getAppId(), pOI.getTargetValue().getId());
                if (!fileForModule.exists()) {
                    startModuleDownload(
                            new String[]{pOI.getTargetValue().getId()},
                            new String[]{modulesList.getModuleForKey(pOI.getTargetValue().getModType()).getClassName()});
                }
                // The switch runs whether or not a download was started.
                MLocations.this.switchFragmentInContainer(pOI.getTargetValue().getId(), pOI.getTargetValue().getModType());
            }
        }
    };

    private MapHandlers.TargetValue getTargetValue(JSONObject currentLocation) throws
            JSONException {
        MapHandlers.TargetValue returnValue = null;
        Target target = new Target();
        MapHandlers.TargetValue targetValue = null;
        // Returns null unless target is a JSON object whose type is "module".
        boolean hasTarget = currentLocation.has("target") && currentLocation.get("target") instanceof JSONObject
                && currentLocation.getJSONObject("target").has("type")
                && currentLocation.getJSONObject("target").getString("type").equals("module");
        if (hasTarget) {
            JSONObject jsTarget = currentLocation.getJSONObject("target");
            JSONObject jsTargetValue;
            target.setType(jsTarget.getString("type"));
            if (jsTarget.length() > 0 && target.getType().equalsIgnoreCase("module")) {
                // value must hold mod_type, name and id as strings; a missing key throws
                // JSONException, and a value of another type fails the String cast.
                jsTargetValue = jsTarget.getJSONObject("value");
                targetValue = MapHandlers.instantiateTargetValue(
                        (String) jsTargetValue.get("mod_type"),
                        (String) jsTargetValue.get("name"),
                        (String) jsTargetValue.get("id")
                );
            }
            returnValue = targetValue;
        }
        return returnValue;
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location settings request started by the GPS dialog is handled here.
        if (requestCode == 1919) {
            Handler handler = new Handler();
            // After 4000 ms, if the fragment is no longer added or location is still off, the
            // screen switches to no-location mode and the spinner is hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || !Util.isLocationEnabled(MLocations.this.getActivity())) {
                        mapState.setState(true, 9893);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, 4000);
        }
    }

    /**
     * Tracks readiness flags set by codes: 9991 map ready, 9892 location ready, 9893 no location
     * wanted, 9894 data parsed.
     */
    private class MapState {
        private boolean shouldHandleFailure;
        private boolean mapReady;
        private boolean locationReady;
        private boolean noLocation;
        private boolean parseReady;

        private MapState() {
            this.shouldHandleFailure = false;
            this.mapReady = false;
            this.locationReady = false;
            this.noLocation = false;
            this.parseReady = false;
        }

        /**
         * Setting a flag that is already on returns early without checking again. Only a new set
         * checks the gate: map ready and data parsed, plus location ready or no location. Clearing
         * a flag never triggers anything.
         */
        public void setState(boolean on, int which) {
            if (on) {
                switch (which) {
                    case 9991:
                        if (!this.mapReady) {
                            this.mapReady = true;
                        } else {
                            return;
                        }
                        break;
                    case 9892:
                        if (!this.locationReady) {
                            this.locationReady = true;
                        } else {
                            return;
                        }
                        break;
                    case 9893:
                        if (!this.noLocation) {
                            this.noLocation = true;
                        } else {
                            return;
                        }
                        break;
                    case 9894:
                        if (!this.parseReady) {
                            this.parseReady = true;
                        } else {
                            return;
                        }
                        break;
                }
                if (this.mapReady && this.parseReady && (this.locationReady || this.noLocation)) {
                    // The permission request is asynchronous and setupMap(true) runs at once
                    // anyway, so the my-location layer is skipped for now; the answer arrives in
                    // onRequestPermissionsResult.
                    if(!this.noLocation &&!MLocations.this.checkLocationPermission()){
                        MLocations.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
                    }
                    MLocations.this.setupMap(true);
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                switch (which) {
                    case 9991:
                        this.mapReady = false;
                        break;
                    case 9892:
                        this.locationReady = false;
                        break;
                    case 9893:
                        this.noLocation = false;
                        break;
                    case 9894:
                        this.parseReady = false;
                        break;
                }
            }
        }

        public boolean isNoLocation() {
            return this.noLocation;
        }


    }

    /**
     * zoomLevel is a 0–100 value that zoomToMyLocation scales onto the map's range; -1 makes
     * setupMap fit the points instead.
     */
    private class MapSettings {
        private boolean showLocation;
        private int zoomLevel;
        private boolean startAtCurrentLocation;

        public MapSettings(boolean show, int zoom, boolean current) {
            this.showLocation = show;
            this.zoomLevel = zoom;
            this.startAtCurrentLocation = current;
        }

        public boolean isShowLocation() {
            return this.showLocation;
        }

        public int getZoomLevel() {
            return this.zoomLevel;
        }

        public boolean isStartAtCurrentLocation() {
            return this.startAtCurrentLocation;
        }
    }

    /**
     * Holds only the target type that getTargetValue reads from the location JSON.
     */
    private class Target {

        String type;

        public Target() {
        }

        /**
         * @return The type
         */
        public String getType() {
            return type;
        }

        /**
         * @param type The type
         */
        public void setType(String type) {
            this.type = type;
        }
    }
}
