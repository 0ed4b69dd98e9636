/*
 * Shows cinemas both as markers on a Google map and as a list sorted by distance, and opens a
 * follow-up screen when a cinema is picked from either one. Once the child map fragment delivers
 * its map, setUpMap wires the listeners. The first map-loaded event calls refreshAction, which
 * fetches cinemas from one of two API calls chosen by the launch arguments, computes distances
 * from the stored position, sorts, adds markers and fills the adapter with up to 20 nearest
 * entries. When no stored position exists, the first my-location fix does the distance sort and
 * list fill instead. The fields list, markers and haspMap keep the last result, so a recreated
 * view can redraw its markers without fetching again, and a button swaps the map for the list.
 */
package com.gardalio.webtic2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.adapter.CinemaListAdapter;
import com.gardalio.helper.adapter.CommonAdapter;
import com.gardalio.helper.api.APIGetCinemasFromCoordinateAndFilm;
import com.gardalio.helper.api.APIGetCinemasFromGroup;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaLocalizzaFragment extends Fragment {
    /**
     * Static, so it is shared by every instance of the class; each onCreateView overwrites it with
     * the newly inflated layout.
     */
    private static View rootView;
    /**
     * Set once a server result has been drawn. While it is true, a new map-loaded event redraws
     * the saved markers instead of calling refreshAction again.
     */
    private boolean loaded = false;
    /**
     * Guards the one-time list fill in the my-location listener. setUpMap clears it, and it is set
     * after that fill, or at map load when a stored position exists, which then blocks the
     * listener path.
     */
    private boolean listloaded = false;
    private MyStateManager stateManager;
    private SegmentedRadioGroup chooser;
    private ImageView localizza;
    private ImageView maplist;
    private ListView listView;
    /**
     * Kept across view recreation: onCreateView builds it only while it is null, so the rows and
     * the click listener survive a new view.
     */
    private CinemaListAdapter<HashMap<String, String>> adapter = null;
    private ActionBar actionBar;
    /**
     * Launch flags read from the arguments. In both pick handlers fromScegliCinema wins over
     * fromTickets, and fromScegliCinema also decides which API refreshAction calls.
     */
    private boolean fromScegliCinema = false;
    private boolean fromTickets = false;
    /**
     * Maps a marker title to its cinema entry so an info window click can find the data. Entries
     * that share a title overwrite each other, so the last one added wins.
     */
    private WeakHashMap<String, HashMap<String, String>> haspMap;
    /**
     * Whole last server result, sorted by distance when one could be computed; the adapter only
     * ever gets its first 20 entries.
     */
    private ArrayList<HashMap<String, String>> list; //dati
    /**
     * Options of every marker drawn, kept so that a new map can be redrawn without a fetch.
     */
    private ArrayList<MarkerOptions> markers; //lista marker
    private TextView title;

    /**
     * The map of this fragment's own map view (not static: a map shown by an earlier instance is
     * gone with its view). It is dropped with the view, so a view made again gets its new map.
     */
    private GoogleMap mMap;

    /**
     * One fractional digit, used for the kilometre text stored under "distance".
     */
    private DecimalFormat nf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_cinemalocalizza, container, false);
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();
        // The layout is locked to portrait while this fragment is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A flag missing from the arguments, or no arguments at all, leaves both flags false,
        // which leads to the cinema detail screen.
        if (getArguments() != null) {
            if (getArguments().containsKey("fromSceglicinema") && getArguments().getBoolean("fromSceglicinema")) {
                fromScegliCinema = true;
            }
            if (getArguments().containsKey("fromTickets") && getArguments().getBoolean("fromTickets")) {
                fromTickets = true;
            }
        }

        // The application context must be the DataManager application; any other type makes this
        // cast throw.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

        nf = new DecimalFormat("0.0");

        // The map arrives asynchronously, so on a fresh view mMap is still null here and all map
        // work waits for setUpMap.
        setUpMapIfNeeded();


        chooser = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_text);
        // Switches the map type from the segmented control; until the map is ready a change does
        // nothing.
        chooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mMap != null) {
                    if (checkedId == R.id.button_one) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else if (checkedId == R.id.button_two) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else if (checkedId == R.id.button_three) {
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }

                }
            }
        });
        // Only the first view of this instance builds the adapter; later views reuse it with the
        // rows it already holds.
        if (adapter == null) {
            this.adapter = new CinemaListAdapter<HashMap<String, String>>(getActivity());
            this.adapter.setFParent(this);
            this.adapter.setItemActionClickListener(new CommonAdapter.OnItemActionClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter stores a PointsHolder as the tag of the clicked view, and its
                    // position indexes the adapter rows.
                    CinemaListAdapter.PointsHolder tag = (CinemaListAdapter.PointsHolder) v.getTag();
                    int position = tag.position;

                    // The chosen entry is stored as the current cinema in the shared state manager
                    // before the screen is replaced.
                    if (adapter.getItem(position) != null) {
                        HashMap<String, String> value = (HashMap<String, String>) adapter.getItem(position);
                        stateManager.setCurCinema(value);

                        // Same three-way choice as next: schedule screen, bookings for this
                        // cinema, or cinema detail.
                        if (fromScegliCinema) {
                            Fragment fragment = new OrariFragment();
                            stateManager.getCurFragment().replaceFragment(fragment, true);
                        } else if (fromTickets) {
                            Bundle bundle = new Bundle();
                            // Only the cinema id goes into the bundle for the bookings screen.
                            bundle.putSerializable("cinema", value.get("id_cinema"));
                            Fragment fragment = new MyPrenotazioniFragment();
                            fragment.setArguments(bundle);
                            stateManager.getCurFragment().replaceFragment(fragment, true);
                        } else {
                            Fragment fragment = new SchedaCinemaFragment();
                            stateManager.getCurFragment().replaceFragment(fragment, true);
                        }
                    }
                }
            });
        }

        listView = ((ListView) rootView.findViewById(R.id.cinema_ListView));
        listView.setAdapter(this.adapter);
        listView.setTextFilterEnabled(false);
        // The map is the default view; the list stays hidden until the toggle button is pressed.
        listView.setVisibility(View.GONE);


        localizza = (ImageView) rootView.findViewById(R.id.localizza);
        final Drawable mDrawable = getResources().getDrawable(R.drawable.map_location);
        // The locate icon is tinted through the state manager before it is shown.
        localizza.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawable));
        // Reframes the camera with mapToFitMarkers; it is ignored before the map exists.
        localizza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap != null) {
                    mapToFitMarkers();
                }
            }
        });

        maplist = (ImageView) rootView.findViewById(R.id.maplist);
        final Drawable mDrawablelist = getResources().getDrawable(R.drawable.btn_list);
        final Drawable mDrawableMap = getResources().getDrawable(R.drawable.btn_map);
        maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawablelist));
        maplist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon always shows the other view: the list icon while the map is up, the map
                // icon while the list is up.
                if (listView.getVisibility() == View.VISIBLE) {
                    maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawablelist));
                    listView.setVisibility(View.GONE);

                    ((SupportMapFragment) getChildFragmentManager()
                            .findFragmentById(R.id.cinema_MapView)).getView()
                            .setVisibility(View.VISIBLE);
                    // With the map back, the map type control and the locate button work again at
                    // full alpha.
                    chooser.setDisabled(false);
                    chooser.changeAlpha(255);
                    localizza.setEnabled(true);
                    if (mDrawable != null) {
                        mDrawable.setAlpha(255);
                    }
                } else {
                    maplist.setImageDrawable(stateManager.setPrimaryDrawableColor(getActivity(), mDrawableMap));
                    listView.setVisibility(View.VISIBLE);


                    ((SupportMapFragment) getChildFragmentManager()
                            .findFragmentById(R.id.cinema_MapView)).getView()
                            .setVisibility(View.GONE);
                    // While the list is shown, the map type control and the locate button are
                    // disabled and dimmed to alpha 150 of 255.
                    chooser.setDisabled(true);
                    chooser.changeAlpha(150);
                    localizza.setEnabled(false);
                    if (mDrawable != null) {
                        mDrawable.setAlpha(150);
                    }
                }
            }
        });
        // Hidden until list data exists; the my-location listener or the map-loaded handler makes
        // it visible.
        maplist.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Carica la mappa o la imposta nel caso non lo sia
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.cinema_MapView))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // The map is stored before setUpMap, because setUpMap and every
                            // listener it installs read the field rather than the argument.
                            mMap = googleMap;
                            if (mMap != null) {
                                setUpMap();
                            }
                        }
                    });
        } else {
            // A map already present is set up again, which also resets listloaded.
            setUpMap();
        }
    }

    /**
     * Configures the map and installs three listeners: the location fix that fills the list, the
     * map-loaded event that fetches or redraws, and the info window click that opens the next
     * screen.
     */
    private void setUpMap() {
        listloaded = false;
        // The blue my-location layer is turned on when either fine or coarse location permission
        // is granted; with neither, the location listener gets no fixes.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        }
        // Built-in zoom, my-location and toolbar controls are hidden; the layout's own locate and
        // map type controls are used instead.
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);


        // Fills the list from the live position only when no stored position did it first: the
        // adapter is still empty, data has arrived, and listloaded is false.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (adapter.getCount() == 0 && list != null && !listloaded) {
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, String> value = list.get(i);
                        double lat = 0;
                        double lng = 0;

                        try {
                            // Coordinates come with a comma decimal separator, so "45,5" becomes
                            // 45.5 before parsing. An entry that fails to parse is skipped and
                            // keeps no "distance".
                            lat = Double.parseDouble(value.get("latitudine").replace(",", "."));
                            lng = Double.parseDouble(value.get("longitudine").replace(",", "."));
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        android.location.Location locationCinema = new android.location.Location("cinema");
                        locationCinema.setLatitude(lat);
                        locationCinema.setLongitude(lng);


                        float distanceInMeters = location.distanceTo(locationCinema);
                        // Metres become kilometres with one fractional digit, and a dot becomes a
                        // comma: 1560 m gives 1.56, formatted "1.6", stored as "1,6".
                        value.put("distance", nf.format(distanceInMeters / 1000).replace(".", ","));
                    }
                    // Nearest first; entries with no distance go last.
                    Collections.sort(list, new DistanceComparator());
                    // Caps the list at 20 rows: 35 cinemas give the nearest 20, while 7 give all
                    // 7.
                    int limit = list.size() < 20 ? list.size() : 20;
                    adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, limit)));
                    maplist.setVisibility(View.VISIBLE);

                    // Frames the live position together with the nearest cinema.
                    mapToFitMarkers2(location);

                    // Makes this branch run only once per setUpMap, even though location changes
                    // keep arriving.
                    listloaded = true;
                }
            }
        });

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The first load of this fragment fetches from the server; a later map, such as
                // one on a recreated view, only redraws the saved markers and reframes.
                if (!loaded) {
                    refreshAction();
                } else {
                    if (mMap != null && markers != null && markers.size() > 0) {
                        for (int i = 0; i < markers.size(); i++) {
                            mMap.addMarker(markers.get(i));
                        }
                        mapToFitMarkers();
                    }
                }

                // With a stored position the list is already sorted by refreshAction, so the
                // toggle is shown and the location listener is blocked.
                if (stateManager.getCoordCur() != null) {
                    maplist.setVisibility(View.VISIBLE);
                    listloaded = true;
                }
            }
        });
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The marker title is the lookup key; before any fetch result, haspMap is null and
                // the click is ignored.
                if (haspMap != null) {
                    final HashMap<String, String> point = haspMap.get(marker.getTitle());
                    stateManager.setCurCinema(point);

                    try {
                        // The new Handler binds to the current thread's looper and runs next 100
                        // ms later.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                next(point);
                            }
                        }, 100);
                    } catch (Exception e) {
                        // If posting fails, the next screen is opened at once instead.
                        Log.e("Exception", "Exception :: " + e.getMessage());
                        next(point);
                    }
                }
            }
        });
    }

    /**
     * Opens the screen that matches the launch flags; point is read only for its id_cinema in the
     * bookings case, since the current cinema was already set by the caller.
     */
    private void next(HashMap<String, String> point) {
        // The state manager is fetched again from the application before use.
        stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();
        if (fromScegliCinema) {
            Fragment fragment = new OrariFragment();
            stateManager.getCurFragment().replaceFragment(fragment, true);
        } else if (fromTickets) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("cinema", point.get("id_cinema"));
            Fragment fragment = new MyPrenotazioniFragment();
            fragment.setArguments(bundle);
            stateManager.getCurFragment().replaceFragment(fragment, true);
        } else {
            Fragment fragment = new SchedaCinemaFragment();
            stateManager.getCurFragment().replaceFragment(fragment, true);
        }
    }

    /**
     * Fetches the cinemas, then on the UI thread adds distances, sorts, draws markers, frames the
     * camera, fills the list and sets loaded. An error shows loadError.
     */
    private void refreshAction() {
        if (!fromScegliCinema) {
            // Without fromScegliCinema the group API is used; its marker titles also get "Uci "
            // written as "UCI ".
            new APIGetCinemasFromGroup(getActivity(), new APIGetCinemasFromGroup.APIGetCinemasFromGroupCallback() {
                @Override
                public void onAPIGetCinemasFromGroupOk(final ArrayList<HashMap<String, String>> arrayList) {
                    // A result that arrives after the view is destroyed finds mMap null and is
                    // dropped; map and adapter calls are posted to the UI thread.
                    if (mMap != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty or null result leaves the previous data in place and
                                // loaded unchanged.
                                if (arrayList == null || arrayList.size() <= 0)
                                    return;
                                list = arrayList;
                                if (Constants.DEBUG)
                                    Log.d("CinemaLocalizzaFragment", "setItems: " + arrayList.size());

                                // A new marker list and title lookup are built for each result.
                                markers = new ArrayList<MarkerOptions>();
                                haspMap = new WeakHashMap<String, HashMap<String, String>>();
                                // Distances are only computed and sorted when the state manager
                                // holds a current position.
                                if (stateManager.getCoordCur() != null) {

                                    for (int i = 0; i < list.size(); i++) {
                                        HashMap<String, String> value = list.get(i);
                                        double lat = 0;
                                        double lng = 0;

                                        try {
                                            lat = Double.parseDouble(value.get("latitudine").replace(",", "."));
                                            lng = Double.parseDouble(value.get("longitudine").replace(",", "."));
                                        } catch (NumberFormatException e) {
                                            continue;
                                        }
                                        if (stateManager.getCoordCur() != null) {
                                            android.location.Location locationCinema = new android.location.Location("cinema");
                                            locationCinema.setLatitude(lat);
                                            locationCinema.setLongitude(lng);


                                            float distanceInMeters = stateManager.getCoordCur().distanceTo(locationCinema);
                                            value.put("distance", nf.format(distanceInMeters / 1000).replace(".", ","));
                                        }
                                    }
                                    // Entries skipped for bad coordinates keep no "distance"
                                    // value and sort last. The sort only runs when a current
                                    // position is known, because without one no entry has a
                                    // distance.
                                    Collections.sort(list, new DistanceComparator());
                                }

                                // A marker is drawn for every entry whose coordinates parse,
                                // whether or not a position is known.
                                for (int i = 0; i < list.size(); i++) {
                                    HashMap<String, String> value = list.get(i);
                                    LatLng latLng = null;
                                    double lat = 0, lng = 0;

                                    try {
                                        lat = Double.parseDouble(value.get("latitudine").replace(",", "."));
                                        lng = Double.parseDouble(value.get("longitudine").replace(",", "."));
                                    } catch (NumberFormatException e) {
                                        continue;
                                    }

                                    latLng = new LatLng(lat, lng);
                                    // Names and addresses are lowercased and then capitalised word
                                    // by word.
                                    MarkerOptions marker = new MarkerOptions().position(latLng)
                                            .title(WordUtils.capitalize(value.get("cinema").toLowerCase()).replace("Uci ", "UCI "))
                                            .snippet(WordUtils.capitalize(value.get("indirizzo").toLowerCase()));
                                    mMap.addMarker(marker);
                                    // The title is the key later used by the info window click.
                                    haspMap.put(marker.getTitle(), value);
                                    markers.add(marker);
                                }
                                // Camera framing runs after all markers have been added, so the
                                // marker fallback sees the full set.
                                mapToFitMarkers();
                                // With no stored position the list is left empty here, and the
                                // my-location listener fills it once a fix arrives.
                                if (stateManager.getCoordCur() != null) {
                                    int limit = list.size() < 20 ? list.size() : 20;
                                    adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, limit)));
                                }

                                // From now on a new map-loaded event redraws markers instead of
                                // fetching again.
                                loaded = true;
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetCinemasFromGroupError(String error) {
                    if (Constants.DEBUG)
                        Log.d("APIGetCinemasFromGroup", "Error: " + error);
                    // The dialog is only shown while the fragment is still attached to an
                    // activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }
            }).getFullData();

        } else {

            // With fromScegliCinema the coordinate-and-film API supplies the cinemas; the steps
            // match the group branch apart from the title handling.
            new APIGetCinemasFromCoordinateAndFilm(getActivity(), new APIGetCinemasFromCoordinateAndFilm.APIGetCinemasFromCoordinateAndFilmCallback() {
                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmOk(final ArrayList<HashMap<String, String>> arrayList) {
                    if (mMap != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (arrayList == null || arrayList.size() <= 0)
                                    return;
                                list = arrayList;
                                if (Constants.DEBUG)
                                    Log.d("CinemaLocalizzaFragment", "setItems: " + arrayList.size());

                                // A new marker list for this result; the title lookup is rebuilt
                                // after the sort.
                                markers = new ArrayList<MarkerOptions>();

                                if (stateManager.getCoordCur() != null) {
                                    for (int i = 0; i < list.size(); i++) {
                                        HashMap<String, String> value = list.get(i);
                                        double lat = 0;
                                        double lng = 0;
                                        try {
                                            lat = Double.parseDouble(value.get("latitudine").replace(",", "."));
                                            lng = Double.parseDouble(value.get("longitudine").replace(",", "."));

                                            if (stateManager.getCoordCur() != null) {
                                                android.location.Location locationCinema = new android.location.Location("cinema");
                                                locationCinema.setLatitude(lat);
                                                locationCinema.setLongitude(lng);


                                                float distanceInMeters = stateManager.getCoordCur().distanceTo(locationCinema);
                                                value.put("distance", nf.format(distanceInMeters / 1000).replace(".", ","));
                                            }
                                        } catch (NumberFormatException e) {
                                        }

                                    }
                                    // Unlike the loop above it, this loop swallows the parse error
                                    // inside the try instead of using continue, so an entry with
                                    // bad coordinates is still kept in the list with no distance,
                                    // and sorts last.
                                    Collections.sort(list, new DistanceComparator());
                                }


                                // Title lookup for info window clicks, rebuilt for each result.
                                haspMap = new WeakHashMap<String, HashMap<String, String>>();
                                for (int i = 0; i < list.size(); i++) {
                                    HashMap<String, String> value = list.get(i);
                                    LatLng latLng = null;
                                    double lat = 0, lng = 0;

                                    try {
                                        lat = Double.parseDouble(value.get("latitudine").replace(",", "."));
                                        lng = Double.parseDouble(value.get("longitudine").replace(",", "."));
                                    } catch (NumberFormatException e) {
                                        continue;
                                    }

                                    latLng = new LatLng(lat, lng);
                                    // Titles here are capitalised without the "UCI" rewrite used
                                    // by the group branch.
                                    MarkerOptions marker = new MarkerOptions().position(latLng)
                                            .title(WordUtils.capitalize(value.get("cinema").toLowerCase()))
                                            .snippet(WordUtils.capitalize(value.get("indirizzo").toLowerCase()));
                                    mMap.addMarker(marker);

                                    haspMap.put(marker.getTitle(), value);
                                    markers.add(marker);
                                }
                                mapToFitMarkers();
                                // The list is filled here only with a stored position; otherwise
                                // the location listener does it.
                                if (stateManager.getCoordCur() != null) {
                                    int limit = list.size() < 20 ? list.size() : 20;
                                    adapter.setItem(new ArrayList<HashMap<String, String>>(list.subList(0, limit)));
                                }
                                // Marks the data as loaded so the next map-loaded event only
                                // redraws.
                                loaded = true;
                            }
                        });
                    }
                }

                @Override
                public void onAPIGetCinemasFromCoordinateAndFilmError(String error) {
                    if (Constants.DEBUG)
                        Log.d("APIGetCinemasFromCoordinateAndFilm", "Error: " + error);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadError();
                            }
                        });
                    }
                }
            }).getFullData();
        }

    }

    /**
     * Shows a server error dialog that cannot be dismissed by tapping outside it, so the user must
     * choose a button.
     */
    private void loadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.ServerError))
                .setCancelable(false)
                .setTitle(getString(R.string.Errore))
                .setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Ok leaves this screen by popping the fragment.
                        stateManager.getCurFragment().popFragment();
                    }
                })
                .setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Retry repeats the same fetch with the same launch flags.
                        refreshAction();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * With a known position, the camera frames that position plus the first list entry with 120 px
     * padding. Without one, it frames every marker with 30 px padding, and leaves the camera as it
     * is while there is no marker yet.
     */
    private void mapToFitMarkers() {
        // With a stored position the bounds hold at most two points, that position and the first
        // list entry.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int padding = 0;
        if (stateManager.getCoordCur() != null) {
            double lat = stateManager.getCoordCur().getLatitude();
            double lng = stateManager.getCoordCur().getLongitude();
            builder.include(new LatLng(lat, lng));
            // The list is sorted nearest first when a position exists, so entry 0 is the nearest
            // cinema; if its coordinates fail to parse, only the position is framed.
            if (list != null && list.size() > 0) {
                HashMap<String, String> value = list.get(0);
                double lat1 = 0;
                double lng1 = 0;
                try {
                    lat1 = Double.parseDouble(value.get("latitudine").replace(",", "."));
                    lng1 = Double.parseDouble(value.get("longitudine").replace(",", "."));

                    builder.include(new LatLng(lat1, lng1));

                } catch (NumberFormatException e) {

                }
            }
            // With two points close together the 120 px padding keeps both away from the edges.
            padding = 120;
        } else {
            if (markers == null || markers.isEmpty())
                return;
            for (MarkerOptions m : markers)
                builder.include(m.getPosition());
            padding = 30;
        }

        LatLngBounds bounds = builder.build();

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.moveCamera(cu);
    }

    /**
     * Same framing as mapToFitMarkers, but around the live location passed in rather than the
     * stored position.
     */
    private void mapToFitMarkers2(Location location) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int padding = 0;
        // The my-location listener always passes its own fix, so this branch is the one it uses.
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            builder.include(new LatLng(lat, lng));
            if (list != null && list.size() > 0) {
                HashMap<String, String> value = list.get(0);
                double lat1 = 0;
                double lng1 = 0;
                try {
                    lat1 = Double.parseDouble(value.get("latitudine").replace(",", "."));
                    lng1 = Double.parseDouble(value.get("longitudine").replace(",", "."));

                    builder.include(new LatLng(lat1, lng1));

                } catch (NumberFormatException e) {

                }
            }
            padding = 120;
        } else {
            // Without a location every stored marker is framed with 30 px padding.
            for (MarkerOptions m : markers)
                builder.include(m.getPosition());
            padding = 30;
        }


        // Bounds are built from every point included above.
        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.moveCamera(cu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the map makes late server results and control clicks do nothing until a new
        // view gets its map.
        mMap = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Orders cinema entries by the kilometre value stored under "distance", nearest first.
     */
    public class DistanceComparator implements Comparator<HashMap<String, String>> {

        @Override
        public int compare(HashMap<String, String> Ic1, HashMap<String, String> Ic2) {
            // Distances are stored as strings with a comma decimal separator, so the comma is
            // turned back into a dot before parsing. An entry with no "distance" key, such as one
            // whose coordinates failed to parse, sorts after every entry that has one.
            if (Ic1.get("distance") == null || Ic2.get("distance") == null)
                return (Ic1.get("distance") == null ? 1 : 0) - (Ic2.get("distance") == null ? 1 : 0);
            // Numbers are compared, not text: "2,3" and "10,1" become 2.3 and 10.1, so 2.3 comes
            // first, while a text comparison would put "10,1" first.
            return (Float.valueOf(Float.parseFloat(Ic1.get("distance").replace(",", ".")))).compareTo(Float.valueOf(Float
                    .parseFloat(Ic2.get("distance").replace(",", "."))));

        }

    }


}
