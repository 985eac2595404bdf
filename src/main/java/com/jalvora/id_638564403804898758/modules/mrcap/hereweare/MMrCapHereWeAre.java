/*
 * Shows locations from module JSON both as a list, sorted by distance once the user's position is
 * known, and as markers on a Google map, and opens the module linked to a location when its row or
 * marker info window is tapped. onCreateView inflates the layout through setupUI, which also
 * builds the location client and the map view and lays out the list/map toggle for the current
 * orientation. onRedrawView parses the JSON into pOIs, the list adapter and modMap, then checks
 * location settings. MapState gates map setup: markers are placed and the camera fitted only once
 * the map has loaded, the JSON is parsed and the user has switched to the map tab at least once,
 * in any order. Positions arrive from the fused location API after the client connects in onResume
 * and are kept in myLocation, which zooming, bounds fitting, list distances and the info window
 * adapter all read.
 */
package com.jalvora.id_638564403804898758.modules.mrcap.hereweare;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.ScreenSize;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.application.util.locationhandling.LocationCheck;
import com.jalvora.id_638564403804898758.font.FontAwesomeTextView;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from the location client, location updates, the map's my-location button and
 * map loading, so all of them run on this one fragment and share its fields.
 */
public class MMrCapHereWeAre extends MainFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    /**
     * Each parsed location's POI with the marker options built for it; replaced on every parse and
     * read by addMarkersToMap.
     */
    private HashMap<MapHandlers.POI, MarkerOptions> pOIs;

    /**
     * Marker position to POI, filled by addMarkersToMap and handed to the info window adapter. It
     * stays null until setupMap(true) creates it, so addMarkersToMap does nothing before then; two
     * locations at the same coordinates keep only the last one put.
     */
    private HashMap<LatLng, MapHandlers.POI> mapMarkers;
    /**
     * Static, so one request object is shared by every instance of this fragment;
     * enableLocationRequests rebuilds it before each use.
     */
    private static LocationRequest REQUEST;
    /**
     * Markers currently on the map, kept so the next addMarkersToMap can remove them.
     */
    ArrayList<Marker> markers;
    /**
     * Used to look up the class name for a module type when a target module has to be downloaded.
     */
    final ModulesList modulesList = new ModulesList();
    /**
     * Maps a location's first position to the module it opens. Both click listeners look it up by
     * coordinates, the list by the item's position and the info window by the marker's.
     */
    HashMap<LatLng, ModuleSwitch> modMap;
    /**
     * Kept across onCreateView calls; only its children are replaced each time.
     */
    FrameLayout rootView;
    /**
     * Toggles between list and map; the tapped button takes the button text color and the other
     * the link color, both parsed from the design colors.
     */
    View.OnClickListener onSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int selectedColor = Color.parseColor(designHelper.getContent().getColors().getButton_text());
            int unselectedColor = Color.parseColor(designHelper.getContent().getColors().getLink());
            switch (v.getId()) {
                case R.id.mrcap_rb_near:
                    buttonList.setTextColor(selectedColor);
                    buttonMap.setTextColor(unselectedColor);
                    mapView.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    break;
                case R.id.mrcap_rb_map:
                    buttonList.setTextColor(unselectedColor);
                    buttonMap.setTextColor(selectedColor);
                    lv.setVisibility(View.GONE);
                    mapView.setVisibility(View.VISIBLE);
                    // Marker placement and camera fitting wait in MapState for this first switch
                    // to the map; later taps return early there.
                    mapState.setState(true, MapState.DID_SWITCH_TO_MAP);
                    break;
            }
        }
    };
    /**
     * Opens the module linked to a tapped row; rows whose position has no entry in modMap do
     * nothing.
     */
    AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            MrCapHereWeAreItems item = (MrCapHereWeAreItems) adapterView.getAdapter().getItem(pos);
            LatLng latLng = item.getPos();
            ModuleSwitch ms = modMap.get(latLng);
            if (ms != null) {
                // If the module's file is not on disk a download is started first, and the switch
                // to its fragment follows in the same call either way.
                if (!Util.getFile(MMrCapHereWeAre.this.getActivity(), MMrCapHereWeAre.this.getAppId(), ms.getId()).exists()) {
                    startModuleDownload(new String[]{ms.getId()}, new String[]{modulesList.getModuleForKey(ms.getType()).getClassName()});
                }
                switchFragmentInContainer(ms.getId(), ms.getType());
            }
        }
    };
    /**
     * Same flow as onListClick, keyed by the marker's position instead of the row's.
     */
    GoogleMap.OnInfoWindowClickListener onInfoClick = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            if (modMap.get(marker.getPosition()) != null) {
                ModuleSwitch ms = modMap.get(marker.getPosition());
                if (!Util.getFile(MMrCapHereWeAre.this.getActivity(), MMrCapHereWeAre.this.getAppId(), ms.getId()).exists()) {
                    startModuleDownload(new String[]{ms.getId()}, new String[]{modulesList.getModuleForKey(ms.getType()).getClassName()});
                }
                switchFragmentInContainer(ms.getId(), ms.getType());
            }
        }
    };
    /**
     * Recreated by each setupUI and connected in onResume; last-location lookups and location
     * updates go through it.
     */
    private GoogleApiClient mGoogleApiClient;
    private MapView mapView;
    private JsonHelper.DesignHelper designHelper;
    private GoogleMap map;
    /**
     * Best position so far; read for zooming, bounds, list distances and the info window adapter.
     */
    private Location myLocation;
    /**
     * Kept so onPause can dismiss the location-settings dialog.
     */
    private AlertDialog requestGPSDialog;
    /**
     * Recreated by setupUI, so all its flags start false for each new view.
     */
    private MapState mapState;
    FontAwesomeTextView buttonList, buttonMap;
    ListView lv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // designHelper must be set before setupUI, because updateButtons builds its drawables from
        // the design colors.
        designHelper = getLayoutHelper();

        if (rootView == null) {
            rootView = new FrameLayout(getActivity());
        }
        // rootView survives between calls, so the previously inflated layout is removed before the
        // new one is added.
        rootView.removeAllViews();

        View v = setupUI(inflater, container, savedInstanceState, null);

        rootView.addView(v);
        // The superclass's return value is not used; rootView is what this fragment shows.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("MMRCapHereWeAre", "configuration Changed");
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.llHereWeAreRoot);
        updateLayout(ll, getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    /**
     * In landscape the map, list and button column sit side by side, so each gets 0 width and full
     * height; in portrait they stack, so each gets full width and 0 height. The button container
     * always runs across the root's axis, then updateButtons redraws the button shapes.
     */
    private void updateLayout(LinearLayout llRootHereWeAre, int orientation) {

        if (orientation == LinearLayout.HORIZONTAL) {
            //transform the layout to landscape mode
            llRootHereWeAre.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams llMap = (LinearLayout.LayoutParams) mapView.getLayoutParams();
            llMap.height = ViewGroup.LayoutParams.MATCH_PARENT;
            llMap.width = 0;

            LinearLayout.LayoutParams llList = (LinearLayout.LayoutParams) lv.getLayoutParams();
            llList.width = 0;
            llList.height = ViewGroup.LayoutParams.MATCH_PARENT;

            LinearLayout llButtonContainer = (LinearLayout) llRootHereWeAre.findViewById(R.id.hereweare_button_container);
            llButtonContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams llParamsButtonContainer = (LinearLayout.LayoutParams) llButtonContainer.getLayoutParams();
            llParamsButtonContainer.height = ViewGroup.LayoutParams.MATCH_PARENT;
            llParamsButtonContainer.width = 0;

            // Passing HORIZONTAL here selects the top and bottom shapes in updateButtons.
            updateButtons(LinearLayout.HORIZONTAL);

        } else {
            //transform the layout to portrait mode
            llRootHereWeAre.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams llMap = (LinearLayout.LayoutParams) mapView.getLayoutParams();
            llMap.width = ViewGroup.LayoutParams.MATCH_PARENT;
            llMap.height = 0;

            LinearLayout.LayoutParams llList = (LinearLayout.LayoutParams) lv.getLayoutParams();
            llList.height = 0;
            llList.width = ViewGroup.LayoutParams.MATCH_PARENT;

            LinearLayout llButtonContainer = (LinearLayout) llRootHereWeAre.findViewById(R.id.hereweare_button_container);
            llButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams llParamsButtonContainer = (LinearLayout.LayoutParams) llButtonContainer.getLayoutParams();
            llParamsButtonContainer.width = ViewGroup.LayoutParams.MATCH_PARENT;
            llParamsButtonContainer.height = 0;

            updateButtons(LinearLayout.VERTICAL);
        }
    }

    /**
     * Inflates the layout without attaching it, since onCreateView adds it to rootView itself.
     * newConfig is not read.
     */
    private View setupUI(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState, Configuration newConfig) {

        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.mrcap_hereweare,
                container, false);
        // A fresh list for the markers of this view's map.
        markers = new ArrayList<>();

        // The map view of an earlier layout is replaced below, so it is destroyed first.
        if (mapView != null) {
            mapView.onDestroy();
        }

        // A new client per view, registered for the callbacks that lead to onConnected or
        // onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(MMrCapHereWeAre.this.getActivity())
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        mapView = (MapView) v.findViewById(R.id.mrcap_hereweare_mapview);
        // onMapReady follows from this; it stores the map and reports MAP_READY to MapState.
        mapView.getMapAsync(this);
        // No saved state is passed, so the map starts from its defaults on each new view.
        mapView.onCreate(null);

        mapState = new MapState();
        lv = (ListView) v.findViewById(R.id.mrcap_hereweare_list);
        LinearLayout buttonContainer = (LinearLayout) v.findViewById(R.id.hereweare_button_container);
        buttonList = (FontAwesomeTextView) buttonContainer.findViewById(R.id.mrcap_rb_near);
        buttonMap = (FontAwesomeTextView) buttonContainer.findViewById(R.id.mrcap_rb_map);
        buttonList.setOnClickListener(onSwitchClickListener);
        buttonMap.setOnClickListener(onSwitchClickListener);

        lv.setOnItemClickListener(onListClick);

        // Landscape becomes HORIZONTAL and portrait VERTICAL, the same mapping
        // onConfigurationChanged uses.
        int orientation = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
        updateButtons(orientation);

        updateLayout((LinearLayout) v.findViewById(R.id.llHereWeAreRoot), orientation);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            // MapView needs its host's lifecycle calls forwarded; this and the following overrides
            // do that, each guarded for a view that was never created.
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        if (mapView != null)
            mapView.onResume();
        super.onResume();
        // Connecting here leads to onConnected, which starts location updates when allowed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();
        // The dialog belongs to this screen, so it is dismissed when the fragment pauses.
        if (requestGPSDialog != null && requestGPSDialog.isShowing())
            requestGPSDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        designHelper = getLayoutHelper();
        rootView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
        mapState.setState(false, MapState.PARSE_READY);

        if (moduleData != null) {
            // modMap is recreated before parsing because initializeHereWeAre only adds to it.
            modMap = new HashMap<>();
            try {
                initializeHereWeAre(moduleData.getModuleData(), moduleData.getModuleClasses());
                checkLocationSetup();
                enableLocationRequests();
                // Set last, so MapState can run setupMap(true) only once pOIs is already built.
                mapState.setState(true, MapState.PARSE_READY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a long toast with a custom layout, centered vertically. On a tablet in landscape whose
     * menu layout is "slideright", it is shifted right by half the sidebar width; a 300 px
     * sidebar, for example, gives an x offset of 150.
     */
    private void noLocationToast() {
        LayoutInflater inf = getActivity().getLayoutInflater();
        View layout = inf.inflate(R.layout.toast_no_position, (ViewGroup) getActivity().findViewById(R.id.toast_no_position_group));

        int offset = 0;

        if (getResources().getBoolean(R.bool.is_tablet) && getLayoutHelper().getMenu().getLayout().equals("slideright")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                offset = (int) (Units.getSideBarWidth(getActivity()) / 2f);
        }

        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, offset, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * When location services are off, shows a dialog that back and outside taps cannot close: OK
     * opens the system location settings, Cancel gives up on location. When they are on, it only
     * checks the permission, and the result is not used here.
     */
    private void checkLocationSetup() {
        if (!Util.isLocationEnabled(this.getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(getString(R.string.mdirection_no_gps)).setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                            // The request code 1919 is sent through the activity, so this
                            // fragment's onActivityResult is not the receiver. The check guards
                            // against a fragment that has already gone away by the time of the
                            // click.
                            if (!isDetached() && getActivity() != null)
                                getActivity().startActivityForResult(intent, 1919);
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    if (!isDetached()) {
                                        // NO_LOCATION stops onConnected and setupMap from using
                                        // location, and clearing LOCATION_READY marks that no
                                        // position is coming.
                                        mapState.setState(true, MapState.NO_LOCATION);
                                        mapState.setState(false, MapState.LOCATION_READY);
                                        noLocationToast();
                                    }
                                }
                            });


            requestGPSDialog = builder.create();
            requestGPSDialog.show();
        } else {
            checkLocationPermission();
        }
    }

    /**
     * Returns a target only when "target" is a JSON object whose "type" is "module"; any other
     * shape returns null. The value object must hold "mod_type", "name" and "id"; a missing key
     * throws JSONException, which ends the whole parse in onRedrawView.
     */
    private MapHandlers.TargetValue getTargetValue(JSONObject currentLocation) throws JSONException {
        MapHandlers.TargetValue value = null;
        Target target = new Target();

        boolean hasTarget;
        MapHandlers.TargetValue targetValue = null;

        if (currentLocation.has("target") && currentLocation.get("target") instanceof JSONObject && currentLocation.getJSONObject("target").has("type") && currentLocation.getJSONObject("target").getString("type").equals("module")) {
            hasTarget = true;
        } else
            hasTarget = false;
        if (hasTarget) {
            JSONObject jsTarget = currentLocation.getJSONObject("target");
            target.setType(jsTarget.getString("type"));
            // Always true once hasTarget holds, since the type is "module" and the object has at
            // least that key.
            if (jsTarget.length() > 0 && target.getType().equalsIgnoreCase("module")) {
                JSONObject jsTargetValue = jsTarget.getJSONObject("value");
                targetValue = MapHandlers.instantiateTargetValue((String) jsTargetValue.get("mod_type"), (String) jsTargetValue.get("name"), (String) jsTargetValue.get("id"));
            }
            value = targetValue;
        }
        return value;
    }

    /**
     * Builds the POI-to-marker map, the list items and modMap from moduleClasses.content. The module
     * argument is not read. modMap must be created before this is called.
     */
    private void initializeHereWeAre(JSONObject module, JSONObject moduleClasses) throws JSONException {
        // "content" must be an array; if it is absent, this throws before anything is built.
        JSONArray locationObjects = moduleClasses.getJSONArray("content");
        pOIs = new HashMap<>();
        ArrayList<MrCapHereWeAreItems> listItems = new ArrayList<>();
        for (int i = 0; i < locationObjects.length(); i++) {
            JSONObject currentLocation = locationObjects.getJSONObject(i);
            JSONArray jsonArrayPos = currentLocation.getJSONArray("pos");
            // A point that fails to parse stays null in this array; only a null first point drops
            // the location.
            LatLng[] positions = new LatLng[jsonArrayPos.length()];

            for (int y = 0; y < jsonArrayPos.length(); y++) {
                try {
                    JSONObject pos = jsonArrayPos.getJSONObject(y);
                    positions[y] = new LatLng(pos.getDouble("lat"), pos.getDouble("lng"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only the first point places the location; without it the location is left out.
            if (positions[0] == null) continue;
            // "title" and "description" are required; a missing one throws and stops the parse of
            // every following location.
            String title = currentLocation.getString("title");

            MapHandlers.POI poi = MapHandlers.instantiatePOI(positions, null, null, null, title, currentLocation.getString("description"), getTargetValue(currentLocation));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(poi.getTitle());
            // Only the first entry of "pos" is used for the marker and the list item. An empty
            // "pos" array has already thrown ArrayIndexOutOfBoundsException at positions[0] above.
            markerOptions.position(positions[0]);
            pOIs.put(poi, markerOptions);
            listItems.add(new MrCapHereWeAreItems(title, positions[0]));
            // Parsed a second time here, giving a new TargetValue; only its id and module type are
            // kept.
            MapHandlers.TargetValue targetValue = getTargetValue(currentLocation);
            if (targetValue != null) {
                // Keyed by the POI's first position; for two locations at the same position, the
                // later one's target replaces the earlier one.
                modMap.put(poi.getPositions()[0], new ModuleSwitch(targetValue.getId(), targetValue.getModType()));
            }
        }

        // Without a position the list keeps the JSON order and shows no distances; it is only
        // sorted again on the next parse.
        if (myLocation != null) {
            listItems = calculateDistancesFromUser(listItems, myLocation);
        }
        updateList(listItems);
    }

    /**
     * Portrait puts the two buttons side by side with left and right shapes; landscape stacks
     * them, with the list button on the bottom shape and the map button on the top one. Padding is
     * 10 dp vertical by 30 dp horizontal in portrait and swapped in landscape; margins are 10 dp
     * top and bottom in portrait and 20 dp left and right in landscape.
     */
    private void updateButtons(int orientation) {
        StateListDrawable stateListDrawableList;
        StateListDrawable stateListDrawableMap;

        if (orientation == LinearLayout.VERTICAL) {
            stateListDrawableList = getLeftDrawable();
            stateListDrawableMap = getRightDrawable();
        } else {
            stateListDrawableList = getBottomDrawable();
            stateListDrawableMap = getTopDrawable();
        }


        // setBackground exists from API 16 on, so older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT > 15) {
            buttonList.setBackground(stateListDrawableList);
            buttonMap.setBackground(stateListDrawableMap);
        } else {
            //noinspection deprecation
            buttonList.setBackgroundDrawable(stateListDrawableList);
            //noinspection deprecation
            buttonMap.setBackgroundDrawable(stateListDrawableMap);
        }

        int pButtonTopBottom = orientation == LinearLayout.VERTICAL ? Units.dpToPx(getActivity(), 10) : Units.dpToPx(getActivity(), 30);
        int pButtonLeftRight = orientation == LinearLayout.VERTICAL ? Units.dpToPx(getActivity(), 30) : Units.dpToPx(getActivity(), 10);
        int mButtonLeftRight = orientation == LinearLayout.VERTICAL ? 0 : Units.dpToPx(getActivity(), 20);
        int mButtonTopBottom = orientation == LinearLayout.VERTICAL ? Units.dpToPx(getActivity(), 10) : 0;

        buttonList.setPadding(pButtonLeftRight, pButtonTopBottom, pButtonLeftRight, pButtonTopBottom);
        buttonMap.setPadding(pButtonLeftRight, pButtonTopBottom, pButtonLeftRight, pButtonTopBottom);

        ((LinearLayout.LayoutParams) buttonList.getLayoutParams()).setMargins(mButtonLeftRight, mButtonTopBottom, mButtonLeftRight, mButtonTopBottom);
        ((LinearLayout.LayoutParams) buttonMap.getLayoutParams()).setMargins(mButtonLeftRight, mButtonTopBottom, mButtonLeftRight, mButtonTopBottom);
    }

    /**
     * Builds a new adapter on every call; the old adapter is cleared first so its rows are gone
     * before the new one is set.
     */
    private void updateList(ArrayList<MrCapHereWeAreItems> listItems) {
        if (lv.getAdapter() != null) {
            MrCapHereWeAreArrayAdapter adapter = (MrCapHereWeAreArrayAdapter) lv.getAdapter();
            adapter.clear();
        }

        MrCapHereWeAreArrayAdapter adapter = new MrCapHereWeAreArrayAdapter(getActivity(), listItems, designHelper.getContent());
        lv.setAdapter(adapter);
    }

    /**
     * Builds the map button's shape for landscape: the design's button background color when
     * checked or pressed, the foreground color otherwise, each with a 1 dp border in the detail
     * color.
     */
    private StateListDrawable getTopDrawable() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable gradientDrawablePressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_top_pressed);
        GradientDrawable gradientDrawableUnpressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_top_unpressed);

        gradientDrawablePressed.setColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        gradientDrawableUnpressed.setColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
        int borderThickness = Units.dpToPx(getActivity(), 1);

        gradientDrawableUnpressed.setStroke(borderThickness, Color.parseColor(designHelper.getContent().getColors().getDetail()));
        gradientDrawablePressed.setStroke(borderThickness, Color.parseColor(designHelper.getContent().getColors().getDetail()));
        // Setup the color for the button pressed
        states.addState(new int[]{android.R.attr.state_checked},
                gradientDrawablePressed);
        // The catch-all empty state below must stay after these entries, since a StateListDrawable
        // uses the first matching entry and an empty set matches any state.
        states.addState(new int[]{android.R.attr.state_pressed},
                gradientDrawablePressed);

        // Setup the color for the button non pressed
        states.addState(new int[]{}, gradientDrawableUnpressed);

        return states;
    }

    /**
     * Same scheme as getTopDrawable with the bottom shapes; used for the list button in landscape.
     */
    private StateListDrawable getBottomDrawable() {

        StateListDrawable states = new StateListDrawable();
        GradientDrawable gradientDrawablePressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_bottom_pressed);
        GradientDrawable gradientDrawableUnpressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_bottom_unpressed);
        gradientDrawablePressed.setColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        gradientDrawableUnpressed.setColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));

        int borderThickness = Units.dpToPx(getActivity(), 1);

        gradientDrawableUnpressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors().getDetail()));
        gradientDrawablePressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors().getDetail()));
        // Setup the color for the button pressed
        states.addState(new int[]{android.R.attr.state_checked},
                gradientDrawablePressed);
        states.addState(new int[]{android.R.attr.state_pressed},
                gradientDrawablePressed);

        // Setup the color for the button non pressed
        states.addState(new int[]{}, gradientDrawableUnpressed);

        return states;
    }

    /**
     * Same scheme with the right shapes; used for the map button in portrait.
     */
    private StateListDrawable getRightDrawable() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable gradientDrawableRightPressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_right_pressed);
        GradientDrawable gradientDrawableRightUnpressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_right_unpressed);
        gradientDrawableRightPressed.setColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        gradientDrawableRightUnpressed.setColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));

        int borderThickness = Units.dpToPx(getActivity(), 1);

        gradientDrawableRightUnpressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors().getDetail()));
        gradientDrawableRightPressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors().getDetail()));
        // Setup the color for the right button pressed
        states.addState(new int[]{android.R.attr.state_checked},
                gradientDrawableRightPressed);
        states.addState(new int[]{android.R.attr.state_pressed},
                gradientDrawableRightPressed);

        // Setup the color for the right button non pressed
        states.addState(new int[]{}, gradientDrawableRightUnpressed);

        return states;
    }

    /**
     * Same scheme with the left shapes, used for the list button in portrait; unlike the others it
     * also shows the pressed look when selected.
     */
    private StateListDrawable getLeftDrawable() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable gradientDrawableLeftPressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_left_pressed);
        GradientDrawable gradientDrawableLeftUnpressed = (GradientDrawable) getResources().getDrawable(R.drawable.mrcap_left_unpressed);
        gradientDrawableLeftPressed.setColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
        gradientDrawableLeftUnpressed.setColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));

        int borderThickness = Units.dpToPx(getActivity(), 1);

        gradientDrawableLeftUnpressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors().getDetail()));
        gradientDrawableLeftPressed.setStroke(borderThickness,
                Color.parseColor(designHelper.getContent().getColors().getDetail()));
        // Setup the color for the left button pressed
        states.addState(new int[]{android.R.attr.state_checked},
                gradientDrawableLeftPressed);
        states.addState(new int[]{android.R.attr.state_pressed},
                gradientDrawableLeftPressed);
        states.addState(new int[]{android.R.attr.state_selected},
                gradientDrawableLeftPressed);

        // Setup the color for the left button non pressed
        states.addState(new int[]{}, gradientDrawableLeftUnpressed);

        return states;
    }

    /**
     * Zooms to a level 20% of the way through the map's zoom range by rescaling 20 from a 0–100
     * scale. With zoom limits 2 and 21, for example, the level is 20 × 19 / 100 + 2 = 5.8. The
     * camera is tilted 30 degrees with bearing 0 and animated; with no position it does nothing.
     */
    private void zoomToMyLocation() {
        if (myLocation != null) {
            // Marks the position as known in MapState before moving the camera.
            mapState.setState(true, MapState.LOCATION_READY);
            float nMax = map.getMaxZoomLevel();
            float nMin = map.getMinZoomLevel();

            float oMin = 0;
            float oMax = 100;
            float oValue = 20;

            float oRange = (oMax - oMin);
            float nRange = (nMax - nMin);
            float newValue = (((oValue - oMin) * nRange) / oRange) + nMin;
            CameraPosition cp = new CameraPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), newValue, 30, 0);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void enableLocationRequests() {
        // Asks for updates every 5000 ms, accepting them as often as every 16 ms, at balanced
        // power accuracy.
        REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(16).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @SuppressWarnings({"MissingPermission"})
    private void initiateLocationServices() {
        // Without the fine location permission nothing is requested and myLocation is left as it
        // was.
        if (Util.checkPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            enableLocationRequests();

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, REQUEST, this);

            // This overwrites myLocation with whatever the last-location call returns, null
            // included.
            myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // If we have a location, then zoom to it immediately
            zoomToMyLocation();


        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (!mapState.isNoLocation() && checkLocationPermission()) {
            initiateLocationServices();
        } else {
            mapState.setState(true, MapState.LOCATION_READY);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Only stores the position; the list, markers and camera pick it up the next time they are
     * built.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Determine whether new location is better than current best
        // estimate
        if (LocationCheck.isBetterLocation(location, myLocation)) {
            myLocation = location;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        mapState.setState(false, MapState.MAP_READY);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        addMarkersToMap();
        if (myLocation != null)
            mapState.setState(true, MapState.LOCATION_READY);
        mapState.setState(true, MapState.MAP_READY);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behavior of moving the camera to the user.
        return false;
    }

    // Sets each item's distance from the user and sorts the list
    private ArrayList<MrCapHereWeAreItems> calculateDistancesFromUser(ArrayList<MrCapHereWeAreItems> list, Location userLocation) {

        // Distances are straight-line meters from Location.distanceTo, stored as formatted text;
        // the list is changed in place, sorted by the items' own ordering, and the same list is
        // returned.
        for (int i = 0; i < list.size(); i++) {
            Location locationTo = new Location("custom");
            locationTo.setLatitude(list.get(i).getPos().latitude);

            locationTo.setLongitude(list.get(i).getPos().longitude);

            float distanceMeters = userLocation.distanceTo(locationTo);

            String distance = Util.getDistanceFormatted(distanceMeters);

            list.get(i).setDistance(distance);
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Fits the camera around every marker position and the user's position. didIncludePoint keeps
     * bounds from being built from no points, which LatLngBounds.Builder rejects with an
     * exception.
     */
    private void fitMapBetweenPoints() {
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        boolean didIncludePoint = false;
        for (Map.Entry<LatLng, MapHandlers.POI> entry : mapMarkers.entrySet()) {
            latLngBoundsBuilder.include(entry.getKey());
            didIncludePoint = true;
        }
        if (myLocation != null) {
            LatLng userPos = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            latLngBoundsBuilder.include(userPos);
            didIncludePoint = true;
        }

        if (getActivity() != null && didIncludePoint) {
            ScreenSize sSize = Units.getScreenSize(getActivity());

            // Uses the full screen width and 75% of the height as the camera bounds size, with 50
            // units of padding. For example, on a 1080x1920 screen: cutHeight = 480, and the height
            // passed is 1440.
            int width = sSize.getX();
            int cutHeight = (int) (sSize.getY() - sSize.getY() * 0.75f);

            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), width, sSize.getY() - cutHeight, Units.dpToPx(getActivity(), 50)));
        }
    }

    private void addMarkersToMap() {
        // The markers of an earlier run are removed first, so repeated calls do not stack
        // duplicate markers on the map.
        if (pOIs != null && mapMarkers != null) {
            if (markers == null)
                markers = new ArrayList<>();
            for (Marker marker : markers)
                marker.remove();
            markers.clear();
            for (Map.Entry<MapHandlers.POI, MarkerOptions> pOI : pOIs.entrySet()) {
                // Keyed by position, so the info window adapter can find a marker's POI from its
                // coordinates.
                mapMarkers.put(pOI.getValue().getPosition(), pOI.getKey());
                markers.add(map.addMarker(pOI.getValue()));
            }
            // The adapter receives myLocation as it is at this call.
            MapHandlers.APSMapInfoWindowAdapter infoWindowAdapter = MapHandlers.getAPSMapInfoWindowAdapter(getActivity(), getHelper(), mapMarkers, myLocation);
            map.setInfoWindowAdapter(infoWindowAdapter);
            // Taps on an info window open the linked module through onInfoClick.
            map.setOnInfoWindowClickListener(onInfoClick);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 254) {
            // The permission is re-checked directly instead of reading grantResults.
            if (checkLocationPermission() && Util.isLocationEnabled(getActivity()))
                mapState.setState(true, MapState.LOCATION_READY);
            else {
                noLocationToast();
                mapState.setState(false, MapState.LOCATION_READY);
                mapState.setState(true, MapState.NO_LOCATION);
            }
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void setupMap(boolean setupNew) {
        if (map != null && mapState != null && !mapState.isNoLocation()) {
            if (checkLocationPermission()) {
                map.setOnMyLocationButtonClickListener(this);

                myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                map.setMyLocationEnabled(true);

                map.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }
        if (setupNew) {
            // A fresh map here is what lets addMarkersToMap run, since it skips while mapMarkers
            // is null.
            mapMarkers = new HashMap<>();
            addMarkersToMap();
            fitMapBetweenPoints();
        }
    }

    private boolean checkLocationPermission() {
        return Util.checkPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Id and module type of the module a location opens, as stored in modMap.
     */
    private class ModuleSwitch {
        private String id;
        private String type;

        private ModuleSwitch(String id, String type) {
            this.id = id;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Holds only the target type string while getTargetValue checks it.
     */
    private class Target {
        String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }


    }

    /**
     * Collects readiness flags and runs map setup once the map is loaded, the data is parsed and
     * the map tab has been shown. Setting a flag that is already true returns early, so repeated
     * reports do not redo the setup; clearing a flag lets its next success trigger the check
     * again.
     */
    private class MapState {

        /**
         * Distinct codes that select which flag setState changes; they carry no other meaning.
         */
        private static final int MAP_READY = 9891;
        private static final int LOCATION_READY = 9892;
        private static final int NO_LOCATION = 9893;
        private static final int PARSE_READY = 9894;
        private static final int DID_SWITCH_TO_MAP = 9895;

        private boolean didSwitchToMapOnce=false;
        private boolean shouldHandleFailure = false;
        private boolean mapReady = false;
        private boolean locationReady = false;
        private boolean noLocation = false;
        private boolean parseReady = false;

        /**
         * A success sets the chosen flag and, if it was newly set, checks whether all three gates
         * are open; a failure only clears the flag. For example, map loaded then parse done leaves
         * setup waiting; the first tap on the map button then runs it, and a second tap returns
         * early. DID_SWITCH_TO_MAP has no clearing case, so once the map has been shown it stays
         * counted.
         */
        public void setState(boolean success, int which) {
            if (success) {
                switch (which) {
                    case MAP_READY:
                        if (!mapReady)
                            mapReady = true;
                        else
                            return;
                        break;
                    case LOCATION_READY:
                        if (!locationReady)
                            locationReady = true;
                        else
                            return;
                        break;
                    case NO_LOCATION:
                        if (!noLocation)
                            noLocation = true;
                        else
                            return;
                        break;
                    case PARSE_READY:
                        if (!parseReady)
                            parseReady = true;
                        else
                            return;
                        break;
                    case DID_SWITCH_TO_MAP:
                        if(!didSwitchToMapOnce)
                        {
                            didSwitchToMapOnce=true;
                        }
                        else
                        {
                            return ;
                        }
                    default:
                        break;
                }

                // A newly set LOCATION_READY or NO_LOCATION also reaches this check, so setup can
                // run again while the three gates are open.
                if (mapReady && parseReady && didSwitchToMapOnce) {
                    // Permission is requested only when location was not declined; setupMap still
                    // runs right away, without the my-location layer, and the answer arrives in
                    // onRequestPermissionsResult.
                    if(!noLocation && !checkLocationPermission()) {

                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 254);

                    }
                    setupMap(true);
                }
            } else {
                switch (which) {
                    case MAP_READY:
                        mapReady = false;
                        break;
                    case LOCATION_READY:
                        locationReady = false;
                        break;
                    case NO_LOCATION:
                        noLocation = false;
                        break;
                    case PARSE_READY:
                        parseReady = false;
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Read by onConnected and setupMap to skip location work after the user declined it.
         */
        public boolean isNoLocation() {
            return noLocation;
        }
    }

}
