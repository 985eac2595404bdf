/*
 * Shows a map with a marker at a destination taken from module data and draws the route to it from
 * the user's current location. Readiness arrives from three sources: the map callback, location
 * (last fix, updates or the permission answer) and the parsed module data through onRedrawView.
 * Each source reports to MapState.setState. Once the map and the data are ready, the marker is
 * placed and, if a fix exists, the route is downloaded. The response comes back through
 * onSimpleDownloadCallBack, is parsed on a worker thread, drawn as a polyline posted to the map
 * view, and the camera is fitted to it. The Google API client connects in onResume and disconnects
 * in onPause, and the route and camera are saved to and restored from the instance state bundle.
 */
package com.jalvora.id_638564403804898758.modules.mDirections;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.navigationmodes.supporting.Network;
import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.GoogleMapDirection;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.Util;
import com.jalvora.id_638564403804898758.application.util.locationhandling.LocationCheck;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.jalvora.id_638564403804898758.modules.MainFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDirections extends MainFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    /**
     * Supplies the colors and fonts for the loading overlay; assigned from getLayoutHelper when
     * the view is built.
     */
    JsonHelper.DesignHelper designHelper;
    /**
     * Overlay added on top of the map view; the drawing, offline and failure paths hide it with
     * GONE or INVISIBLE.
     */
    LinearLayout linearLayoutLoading;
    /**
     * Assigned only in onMapReady, so it is null until the map callback has run.
     */
    private GoogleMap map;
    /**
     * Destination marker; doInitialSetup removes it before adding a new one, so repeated setups
     * leave a single marker.
     */
    Marker marker;
    /**
     * The drawn route; each draw in addPolylineAsync removes the previous line before adding the
     * new one.
     */
    Polyline polyline;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Shared by every instance. Updates are asked for every 5 seconds; the fastest interval caps
     * how often fixes may be delivered when they are available sooner.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    /**
     * Decoded route points, null until a response is parsed or a saved route is restored; non-null
     * decides whether onSaveInstanceState stores a route and whether setUpMap draws.
     */
    private ArrayList<LatLng> polyPoints = null;
    /**
     * Destination read from the first directions entry; handleFailure centers the camera on it.
     */
    private LatLng toPos = null;
    /**
     * Best fix so far; doInitialSetup needs it to start the route download, and the first accepted
     * fix marks the position as ready.
     */
    Location myLocation;
    /**
     * Cached inflated view; null means onCreateView must build the map, client and overlay again.
     */
    View rootView;
    private MapView mapView;
    /**
     * Created once per fragment instance, so a retained instance keeps its flags and directions
     * data across view rebuilds.
     */
    private MapState mapState;
    /**
     * Non-null only after a restore; it makes drawing apply the saved camera instead of fitting
     * the route.
     */
    private APSCameraPosition apsCameraPosition;
    /**
     * Kept so onPause can dismiss the dialog while it is showing.
     */
    private AlertDialog requestGPSDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retaining the instance keeps mapState and the route data across configuration changes;
        // onDestroyView lets go of rootView, so the view and the API client are built again with the
        // new activity. In swipe tabs this is skipped.
        if (!isSwipeTabs()) setRetainInstance(true);

        //Check if fragment is already running: No inflation needed.
        if (rootView == null) {
            designHelper = getLayoutHelper();

            // Only created when absent, so a rebuilt view of a retained instance keeps the earlier
            // readiness flags.
            if (mapState == null) {
                mapState = new MapState();
            }

            // With location services off the user is asked to enable them. OK opens the system
            // location settings, and Cancel reports a position failure, which shows the location
            // failure toast.
            if (!Util.isLocationEnabled(getActivity())) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.mdirection_no_gps))
                        .setCancelable(false)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // The click can arrive after the fragment has left its activity,
                                // so the activity is checked before the settings screen is started
                                // with request code 1919, the code onActivityResult checks.
                                if (!isDetached() && getActivity() != null)
                                    getActivity().startActivityForResult(intent, 1919);
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                if (!isDetached())
                                    mapState.setState(false, 9892);
                            }
                        });
                requestGPSDialog = builder.create();
                requestGPSDialog.show();
            }

            // On Android M and later, fine location is requested with request code 234 when
            // missing; the answer arrives in onRequestPermissionsResult.
            if (!checkLocationPermission() && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 234);
            }

            // The client is only built here; onResume connects it, and its connection callbacks
            // and failures come back to this fragment.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            rootView = inflater.inflate(R.layout.mdirections_fragment, container, false);

            mapView = (MapView) rootView.findViewById(R.id.mdirections_map);
            // getMapAsync is called before mapView.onCreate; onMapReady is delivered later
            // through the callback.
            mapView.getMapAsync(this);
            mapView.onCreate(savedInstanceState);

            // The overlay is a 100 by 100 dp box centered in the map view, with the progress wheel
            // above a label that takes the remaining height through weight 1.
            linearLayoutLoading = new LinearLayout(getActivity());
            linearLayoutLoading.setOrientation(LinearLayout.VERTICAL);
            linearLayoutLoading.setLayoutParams(new FrameLayout.LayoutParams(Units.dpToPx(getActivity(), 100), Units.dpToPx(getActivity(), 100), Gravity.CENTER));
            // Prefixing "#44" to the background's hex digits makes an ARGB color with alpha 0x44,
            // so the map shows through; for example "#FFFFFF" becomes "#44FFFFFF".
            linearLayoutLoading.setBackgroundColor(Color.parseColor("#44" + designHelper.getContent().getColors().getBackground().replace("#", "")));
            linearLayoutLoading.setGravity(Gravity.CENTER);

            // The progress wheel is tinted with the top bar background color.
            int progressBarColor = Color.parseColor(designHelper.getContent().getColors().getTopbar_background());
            ProgressWheel progressBar = LoadingView.getLoadingView(getActivity(), progressBarColor);

            linearLayoutLoading.setPadding(10, 10, 10, 10);

            CustomTextView customTextViewLoading = new CustomTextView(getActivity());
            customTextViewLoading.setGravity(Gravity.CENTER);
            customTextViewLoading.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));
            customTextViewLoading.setText(getString(R.string.calculating_route));
            customTextViewLoading.setFontStyle(designHelper.getContent().getFonts().getTitle().getName());
            customTextViewLoading.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            customTextViewLoading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            linearLayoutLoading.addView(progressBar);
            linearLayoutLoading.addView(customTextViewLoading);

            // The overlay is a child of the MapView and stays there; later steps only change its
            // visibility.
            mapView.addView(linearLayoutLoading);
        } else {
            //return the view that was previously cached.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            // A cached view can still be attached to its old container; it is detached so the
            // caller can add it again, since adding a view that already has a parent throws.
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        //Restoring fragment after it has been killed so short-lived parameters are restored
        if (savedInstanceState != null && savedInstanceState.getDoubleArray("array_latitude") != null) {
            // Rebuilds the route from the parallel arrays written by onSaveInstanceState, index i
            // giving point i; lats {1.0, 2.0} and lngs {3.0, 4.0} give (1, 3) and (2, 4).
            double[] lats, lngs;
            lats = savedInstanceState.getDoubleArray("array_latitude");
            lngs = savedInstanceState.getDoubleArray("array_longitude");

            if (lats != null && lngs != null) {
                polyPoints = new ArrayList<>();
                for (int i = 0; i < lats.length; i++) {
                    polyPoints.add(new LatLng(lats[i], lngs[i]));
                }

                // The camera is read back with the same keys onSaveInstanceState writes; once set,
                // addPolylineAsync and setUpMap use it instead of fitting the route.
                apsCameraPosition = new APSCameraPosition(new LatLng(savedInstanceState.getDouble("target_latitude"),
                        savedInstanceState.getDouble("target_longitue")),
                        savedInstanceState.getFloat("zoom_level"),
                        savedInstanceState.getFloat("camera_bearing"),
                        savedInstanceState.getFloat("camera_tilt"));
            }
        }
        // The base class is still called, but the view returned is always the cached rootView.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Connecting here pairs with the disconnect in onPause; onConnected then requests updates
        // when permission is held.
        mGoogleApiClient.connect();
        if (mapView != null)
            mapView.onResume();
    }

    /**
     * Preserves map point data so fragment state can be restored if Android kills app.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a drawn or parsed route is saved; without one the bundle holds no route and no
        // camera, and a restore starts from scratch.
        if (polyPoints != null) {
            double[] lats, lngs;
            lats = new double[polyPoints.size()];
            lngs = new double[polyPoints.size()];
            for (int i = 0; i < polyPoints.size(); i++) {
                lats[i] = polyPoints.get(i).latitude;
                lngs[i] = polyPoints.get(i).longitude;
            }
            outState.putDoubleArray("array_latitude", lats);
            outState.putDoubleArray("array_longitude", lngs);
            // Save the map's camera position.
            CameraPosition cameraPosition = map.getCameraPosition();
            // The camera is saved next to the route so a restore shows the view the user last had.
            outState.putDouble("target_latitude", cameraPosition.target.latitude);
            outState.putDouble("target_longitue", cameraPosition.target.longitude);
            outState.putFloat("zoom_level", cameraPosition.zoom);
            outState.putFloat("camera_bearing", cameraPosition.bearing);
            outState.putFloat("camera_tilt", cameraPosition.tilt);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called by isMapStateReady each time all three flags are true. Without a restored camera it
     * fits the route first; addPolylineAsync then fits or restores the camera again after drawing.
     */
    private void setUpMap() {
        if (polyPoints != null) {
            if (apsCameraPosition == null) {
                fitCameraToPoints(polyPoints);
            }
            addPolylineAsync(polyPoints);
        }
    }

    /**
     * Parses the directions response off the main thread. Only an OK status is treated as success;
     * any other status (ZERO_RESULTS, an error status without routes) or a failed download, which
     * arrives as null, shows a toast on the UI thread and hides the loading view.
     */
    private void getMapPointsAsync(final String result) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Decodes the encoded step polylines into map points.
                GoogleMapDirection gmDirection = new GoogleMapDirection();
                ArrayList<String> encodedpolys = new ArrayList<>();

                String polypoint;
                try {
                    // A failed download arrives as null and becomes "{}", which has no status and
                    // so goes to the failure branch instead of throwing.
                    final JSONObject jsonObjectBaseResponse = new JSONObject(result == null ? "{}" : result);

                    if (jsonObjectBaseResponse.optString("status")
                            .equalsIgnoreCase("OK")) { //Status is correct, everything OK.
                        // Only the first route and its first leg are read; each step's encoded
                        // points string is collected in step order.
                        JSONArray steps = jsonObjectBaseResponse
                                .getJSONArray("routes").getJSONObject(0)
                                .getJSONArray("legs").getJSONObject(0)
                                .getJSONArray("steps");
                        for (int i = 0; i < steps.length(); i++) {
                            polypoint = steps.getJSONObject(i).getJSONObject("polyline").getString("points");
                            encodedpolys.add(polypoint);
                        }
                        // The field is set from this worker thread before the line is drawn.
                        polyPoints = gmDirection.getPolyPoints(encodedpolys);
                        addPolylineAsync(polyPoints);
                    } else {
                        // Toasts and view changes must run on the UI thread, so they are posted to
                        // the map view; the fragment may have been removed by the time the post
                        // runs, hence the isAdded check.
                        mapView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded())
                                    return;
                                Toast.makeText(getActivity(), getString(R.string.direction_fail), Toast.LENGTH_LONG).show();
                                linearLayoutLoading.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // An OK response without routes, legs or steps throws from getJSONArray, and
                    // this branch only prints the trace, leaving the overlay as it was.
                    e.printStackTrace();
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * The parameter shadows the field, so the list passed in is the one drawn; options are built
     * on a worker thread and only the map calls are posted to the UI thread.
     */
    private void addPolylineAsync(final ArrayList<LatLng> polyPoints) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A 5 pixel wide blue line.
                final PolylineOptions polylineOptions = new PolylineOptions()
                        .width(5).color(Color.BLUE);

                for (int i = 0; i < polyPoints.size(); i++) {
                    polylineOptions.add(polyPoints.get(i));
                }
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the old line keeps redraws, such as setUpMap on a later ready
                        // state or a restore, from stacking lines.
                        if (polyline != null)
                            polyline.remove();
                        polyline = map.addPolyline(polylineOptions);
                        // Geodesic segments follow the curve of the earth between points.
                        polyline.setGeodesic(true);
                        // The overlay goes once the route is on the map.
                        linearLayoutLoading.setVisibility(View.GONE);
                        // After a restore, apsCameraPosition is set, so the saved camera is
                        // applied instead of re-fitting the camera to the route.
                        if (apsCameraPosition == null)
                            fitCameraToPoints(polyPoints);
                        else
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(apsCameraPosition.latLng, apsCameraPosition.zoomLevel, apsCameraPosition.tilt, apsCameraPosition.bearing)));
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Fits the camera to the bounds of the points, with 50 passed through Units.dpToPx as padding.
     * A single point gives a zero-size bounds. An empty list makes LatLngBounds.Builder.build
     * throw.
     */
    private void fitCameraToPoints(ArrayList<LatLng> polyPoints) {
        // The bounds grow to cover every point in the list.
        final LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();

        for (LatLng point : polyPoints) {
            latLngBoundsBuilder.include(point);
        }

        // Once the fragment is detached getActivity is null; then there is no context for dpToPx
        // and the camera is left alone.
        if (getActivity() != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), Units.dpToPx(getActivity(), 50)));
        }
    }

    @Override
    public void onSimpleDownloadCallBack(String[] result) {
        // The first result is the response body of the route download, or null when it failed; the
        // parser handles both.
        getMapPointsAsync(result[0]);
    }

    /**
     * Location updates are removed while the client is still connected, then the client is
     * disconnected; onResume connects it again and onConnected requests the updates anew. The
     * dialog is dismissed so it does not outlive the paused fragment.
     */
    @Override
    public void onPause() {
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        mapView.onPause();
        if (requestGPSDialog != null && requestGPSDialog.isShowing())
            requestGPSDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives the activity; its views must not, so they are built anew.
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MapView needs the host to forward its lifecycle calls; destroy runs after the fragment's
        // own.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory is passed on to the MapView as well.
        mapView.onLowMemory();
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        // Without module data there is nothing to mark or route, so only the overlay is hidden.
        if (moduleData == null) {
            linearLayoutLoading.setVisibility(View.GONE);
        } else {
            try {

                // A missing "directions" array throws and also just hides the overlay.
                doFirstSetup(moduleData.getModuleClasses());
            } catch (JSONException e) {
                e.printStackTrace();
                linearLayoutLoading.setVisibility(View.GONE);
            }
        }
    }

    private void doFirstSetup(JSONObject moduleClasses) throws JSONException {
        // The data is stored before the parse flag is set, so the check in setState already sees
        // it.
        mapState.setDirectionsData(moduleClasses.getJSONArray("directions"));
        mapState.setState(true, 9893);
        setScreenShotReady();
    }

    private void doInitialSetup(JSONArray directionsData) {


        // The old marker is removed first, even when setup returns early below.
        if (marker != null) {
            marker.remove();
        }

        // Both the data and a map from MapView.getMap() are needed to place the marker.
        if (directionsData == null || mapView.getMap() == null) {
            return;
        }

        // If lat or lng is missing there is no destination to mark or route to, so only the
        // loading view is hidden.
        try {
            final JSONObject data = directionsData.getJSONObject(0);
            toPos = new LatLng(data.getDouble("lat"), data.getDouble("lng"));
        } catch (JSONException e) {
            e.printStackTrace();
            linearLayoutLoading.setVisibility(View.GONE);
            return;
        }
        // Hue 60 on the default marker gives a yellow pin.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(toPos)
                .icon(BitmapDescriptorFactory.defaultMarker(60));

        marker = map.addMarker(markerOptions);

        // Without a fix only the marker is placed; the next successful setState with map and data
        // ready runs this again, and then the download starts.
        if (myLocation != null) {
            downloadRouteData(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), toPos);
        }
    }

    private void downloadRouteData(LatLng start, LatLng end) {
        // The URL is built from a string resource and both points; the result returns through
        // onSimpleDownloadCallBack. Offline, a toast is shown and the overlay hidden.
        if (Network.isUserConnected(getActivity())) {
            String url = GoogleMapDirection.getDirectionURL(getString(R.string.directions_url), start, end);
            super.startSimpleDownload(url, getTag());
        } else {
            Toast.makeText(getActivity(), getString(R.string.alert_no_internet_connection), Toast.LENGTH_LONG).show();
            linearLayoutLoading.setVisibility(View.GONE);
        }
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            // Updates can only be removed through a connected client; when disconnected nothing is
            // removed.
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without permission no updates are requested here; the permission answer drives the
        // position state instead.
        if (checkLocationPermission()) {
            initiateLocationServices();
        }
    }

    private void initiateLocationServices() {
        // Updates arrive in onLocationChanged. The last known fix can be null when none is cached,
        // and then position readiness waits for the first update.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
        myLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (myLocation != null) {
            mapState.setState(true, 9892);
        }
    }

    private boolean checkLocationPermission() {
        return Util.checkPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this fragment's request code is handled, and only one permission was asked for, so
        // the first result is the one that matters.
        if (requestCode == 234) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Granting marks the position as ready even though no fix may exist yet.
                mapState.setState(true, 9892);
            } else {
                // Denial goes to handleFailure with the position code, which shows the location
                // failure toast.
                mapState.setState(false, 9892);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // LocationCheck decides whether the new fix is kept. Only the first accepted fix changes
        // readiness; later fixes just replace the stored one and do not fetch a new route.
        if (LocationCheck.isBetterLocation(location, myLocation)) {
            if (myLocation != null) {
                myLocation = location;
            } else {
                myLocation = location;
                mapState.setState(true, 9892);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A connection failure is reported with the map code; handleFailure shows no toast for it
        // and only centers on the destination if a failure text was set before.
        mapState.setState(false, 9891);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer and button are only enabled with fine location permission.
        if (checkLocationPermission()) {
            map.setMyLocationEnabled(true);
            map.setOnMyLocationButtonClickListener(this);
            // The map can be ready before the client connects; onConnected then reads the fix.
            if (mGoogleApiClient.isConnected())
                myLocation = LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient);
        }

        // The map counts as ready whether or not permission was granted.
        mapState.setState(true, 9891);
        if (myLocation != null) {
            mapState.setState(true, 9892);
        }
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false lets the map's default action, centering on the user, take place.
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the settings screen returns, a 4000 ms delay passes before checking; if location
        // is still off while permission is held, a position failure is reported. isAdded guards
        // against the fragment having left during the delay.
        if (requestCode == 1919) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !Util.isLocationEnabled(getActivity()) && checkLocationPermission()) {
                        mapState.setState(false, 9892);
                    }
                }
            }, 4000);
        }
    }

    /**
     * Holds the camera read from saved state. The constructor takes zoom, bearing, tilt, while
     * addPolylineAsync passes the fields to CameraPosition as zoom, tilt, bearing.
     */
    private class APSCameraPosition {
        private LatLng latLng;
        private float zoomLevel, bearing, tilt;

        private APSCameraPosition(LatLng latLng, float zoomLevel, float bearing, float tilt) {

            this.latLng = latLng;
            this.zoomLevel = zoomLevel;
            this.bearing = bearing;
            this.tilt = tilt;
        }
    }

    // Tracks readiness of map (9891), position (9892) and parsed data (9893).
    private class MapState {
        /**
         * shouldHandleFailure becomes true on the first failure and nothing in this class clears
         * it.
         */
        private boolean mapReady, positionReady, parseReady, shouldHandleFailure;
        /**
         * -1 means no failure text; only a position failure sets one.
         */
        int resFailText = -1;
        /**
         * Set by doFirstSetup; setState only starts setup once this is non-null.
         */
        private JSONArray directionsData;

        private MapState() {
            shouldHandleFailure = false;
            mapReady = false;
            positionReady = false;
            parseReady = false;
        }

        public void setDirectionsData(JSONArray directionsData) {
            this.directionsData = directionsData;
        }

        /**
         * Example: onMapReady sets the map flag and nothing else happens. doFirstSetup sets the
         * parse flag, and doInitialSetup places the marker but, with no fix, downloads nothing.
         * The first fix sets the position flag; doInitialSetup runs again and starts the download,
         * and isMapStateReady calls setUpMap, which draws only once polyPoints exists. Codes other
         * than the three leave every flag as it was.
         */
        public void setState(boolean stateSucceeded, int which) {
            if (stateSucceeded) {
                switch (which) {
                    case 9891:
                        mapReady = true;
                        break;
                    case 9892:
                        positionReady = true;
                        break;
                    case 9893:
                        parseReady = true;
                        break;
                }
                if (mapReady && parseReady) {
                    if (directionsData != null)
                        doInitialSetup(directionsData);
                }

                // After any failure, each later success that still leaves a flag unset calls
                // handleFailure(-1), which can center the camera on the destination again.
                if (!isMapStateReady() && shouldHandleFailure) {
                    handleFailure(-1);
                }
            } else {
                // A failure changes no flag; it only runs the failure handling for that code.
                handleFailure(which);
            }
        }

        /**
         * The position code sets the failure text and shows it; the parse code centers on the
         * user's fix. For any code, once a failure text exists and the destination is known, the
         * camera centers on the destination and the overlay is hidden; for example,
         * handleFailure(9892) with toPos set shows the toast, then fits the camera to that single
         * point.
         */
        private void handleFailure(int state) {
            shouldHandleFailure = true;
            if (state == 9892) {
                resFailText = R.string.mdirection_location_fail;
                Toast.makeText(getActivity(), getString(resFailText), Toast.LENGTH_SHORT).show();
            } else if (state == 9893) {
                if (myLocation != null) {
                    ArrayList<LatLng> latLng = new ArrayList<>();
                    latLng.add(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                    fitCameraToPoints(latLng);
                }
            }
            if (resFailText != -1) {
                if (toPos != null) {
                    ArrayList<LatLng> arrToPos = new ArrayList<>();
                    arrToPos.add(toPos);
                    fitCameraToPoints(arrToPos);
                    linearLayoutLoading.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * This check has a side effect: when all three flags are true it calls setUpMap. It runs
         * on every successful update in setState, before shouldHandleFailure is looked at.
         */
        private boolean isMapStateReady() {
            if (mapReady && parseReady && positionReady) {
                setUpMap();
                return true;
            }
            return false;
        }
    }
}
