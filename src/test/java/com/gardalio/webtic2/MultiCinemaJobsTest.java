package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.gardalio.AppTestCase;
import com.gardalio.helper.MyStateManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Job 16: the multi-cinema screens (reached only when SingleCinema is false), each pushed into the
 * current container as its caller pushes it. In this build a cinema's sheet and showtimes reload
 * the single cinema (3560) once their call returns, so the chosen cinema is checked as they open.
 */
public class MultiCinemaJobsTest extends AppTestCase {

    /** The Cinema tab with its multi-cinema root, the hub, as CinemaContainerFragment makes it. */
    private void openHub() {
        // Idle first, so the single-cinema screen the tab opens with is in place before the hub
        // goes on top.
        startApp();
        activity.mTabHost.setCurrentTab(1);
        idle();
        push(new CinemaFragment(), false);
    }

    private void hubTab(int tab) {
        ((FragmentTabHost) top().getView().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        idle();
    }

    /** Taps the row that shows this text; the screen it opens is shown, its web calls not yet back. */
    private void click(String text) {
        // No settle: the test must check the chosen cinema before this build's reload to 3560
        // runs.
        row(withText(root(), text)).performClick();
    }

    @Test
    public void hubListsTheCinemasAndOpensOnesSheet() {
        openHub();
        waitForText("Cinema Demo Due");
        assertTrue(shows("La Spezia, Sp") && shows("Cinema Demo") && shows("Piazza Garibaldi 5"));
        click("Cinema Demo Due");
        assertTrue(top() instanceof SchedaCinemaFragment);
        assertEquals("Cinema Demo Due", text(R.id.nome));
        // Checked at once; once the call returns, this build reloads cinema 3560.
        assertEquals("3561", state().getCurCinema().get("id_cinema"));
    }

    @Test
    public void byProvinceGroupsTheCinemasUnderTheirProvince() {
        startApp();
        push(new CinemaExpandableFragment(), true);
        waitForText("Sp");
        ((ExpandableListView) top().getView().findViewById(R.id.cinema_ListView)).expandGroup(0);
        idle();
        assertTrue(shows("Cinema Demo") && shows("Cinema Demo Due"));
        click("Cinema Demo Due");
        assertEquals("Cinema Demo Due", text(R.id.nome));
    }

    /** Also issue 5: favourites outlive the state manager and are found by id_cinema alone. */
    @Test
    public void favouriteAddedFromASheetIsListedThenRemoved() {
        openHub();
        waitForText("Cinema Demo Due");
        click("Cinema Demo Due");
        // the sheet's star (R.id.btnPreferiti) is hidden in this build: what its tap does
        state().addPreferiti(activity, state().getCurCinema());
        // A different map with the same id_cinema and another distance must still count as a
        // favourite.
        HashMap<String, String> sameId = new HashMap<>();
        sameId.put("id_cinema", "3561");
        sameId.put("distance", "1,0");
        assertTrue(new MyStateManager().isPreferito(activity, sameId));
        activity.onBackPressed();
        idle();
        hubTab(0);
        // The favourites tab lists only 3561. indexOf and contains compare whole strings, so
        // "Cinema Demo" does not match "Cinema Demo Due".
        assertTrue(shows("Cinema Demo Due") && !shows("Cinema Demo"));
        top().getView().findViewById(R.id.cell_rempref).performClick();
        idle();
        assertTrue(shows(str(R.string.PreferitiCinemaEmpty)));
        assertTrue(new MyStateManager().getPreferiti(activity).isEmpty());
    }

    /** The hub's Locate tab: its map's markers ("title / snippet") once they are all there. */
    private List<String> locateMarkers() {
        hubTab(2);
        final Fragment locate = top().getChildFragmentManager().findFragmentById(R.id.realtabcontent);
        final List<String> markers = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cleared on every poll, so markers from an earlier map are not counted twice.
                markers.clear();
                ((SupportMapFragment) locate.getChildFragmentManager().findFragmentById(R.id.cinema_MapView))
                        .getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                for (Marker m : map.getMarkers()) {
                                    markers.add(m.getTitle() + " / " + m.getSnippet());
                                }
                            }
                        });
                idle();
                // Two markers: one per cinema.
                return markers.size() == 2;
            }
        });
        return markers;
    }

    @Test
    public void locateMarksTheCinemasAndListsTheNearestWithDistances() {
        openHub();
        assertTrue(locateMarkers().contains("Cinema Demo Due / Piazza Garibaldi 5"));
        hubTab(0); // Locate's view is made again, with a new map, when the user comes back to its tab
        assertTrue(locateMarkers().contains("Cinema Demo Due / Piazza Garibaldi 5"));
        push(new CinemaFragment(), false); // the tab is made again when the user comes back to it
        Location here = new Location("test");
        here.setLatitude(44.1000);
        here.setLongitude(9.8300);
        // A position, so the list can show each cinema's distance from it.
        state().setCoordCur(here);
        assertTrue(locateMarkers().contains("Cinema Demo / Via Roma 1"));
        top().getChildFragmentManager().findFragmentById(R.id.realtabcontent).getView().findViewById(R.id.maplist).performClick();
        idle();
        List<String> shown = texts(root());
        // Nearest first: Demo Due at 0,5 km, then Demo at 10,5 km.
        assertTrue(shown.toString(), shown.indexOf("Cinema Demo Due") < shown.indexOf("Cinema Demo")
                && shown.indexOf("(0,5 km)") < shown.indexOf("(10,5 km)"));
        click("Cinema Demo Due");
        assertEquals("Cinema Demo Due", text(R.id.nome));
    }

    /** The Locate tab of the screen on top, one with cinema tabs, switched to its list once both cinemas are in it. */
    private List<String> locateList() {
        hubTab(2);
        final View locate = top().getChildFragmentManager().findFragmentById(R.id.realtabcontent).getView();
        // Count 2 means both cinemas have loaded.
        waitFor(() -> ((ListView) locate.findViewById(R.id.cinema_ListView)).getAdapter().getCount() == 2);
        tap(locate.findViewById(R.id.maplist));
        return texts(locate.findViewById(R.id.cinema_ListView));
    }

    /** A cinema whose coordinates do not parse has no distance: it is listed after the others, among
     *  the group's cinemas and among those showing a film. */
    @SuppressWarnings("unchecked")
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void locateListsACinemaWithoutCoordinatesLast() {
        // "n.d." does not parse as a latitude, so 3561 gets no distance.
        server.edit("cinema", "3561", "latitudine", "n.d.");
        startApp();
        waitForText("IL GRANDE VIAGGIO");
        Location here = new Location("test");
        here.setLatitude(44.1000);
        here.setLongitude(9.8300);
        state().setCoordCur(here);
        // Item 0 is the first film of the list.
        state().setCurFilm((HashMap<String, String>) ((ListView) activity.findViewById(R.id.films_ListView)).getItemAtPosition(0));
        push(new ScegliCinemaFragment(), true);
        List<String> shown = locateList();
        // Demo has a distance and comes first; Demo Due has none and is listed last.
        assertTrue(shown.toString(), shown.indexOf("Cinema Demo") < shown.indexOf("Cinema Demo Due") && shown.contains("(10,5 km)"));
        push(new CinemaFragment(), false);
        shown = locateList();
        assertTrue(shown.toString(), shown.indexOf("Cinema Demo") < shown.indexOf("Cinema Demo Due") && shown.contains("(10,5 km)"));
    }

    /** With no position and no cinema on the map, Locate has nothing to frame: the camera stays as it is. */
    @Test
    public void locateWithNoMarkerLeavesTheCamera() {
        // With neither cinema placed and no position set, Locate has nothing to frame.
        server.edit("cinema", "3560", "latitudine", "n.d.");
        server.edit("cinema", "3561", "latitudine", "n.d.");
        openHub();
        hubTab(2);
        View locate = top().getChildFragmentManager().findFragmentById(R.id.realtabcontent).getView();
        // Tapped twice, and neither tap may open a dialog or leave the screen.
        tap(locate.findViewById(R.id.localizza));
        tap(locate.findViewById(R.id.localizza));
        assertTrue(top() instanceof CinemaFragment && shownDialog() == null);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void choosingACinemaForAFilmListsTheCinemasShowingItAndOpensItsShowtimes() {
        startApp();
        waitForText("LA CASA SUL LAGO");
        // what a tap on a film of the list does in a multi-cinema build
        state().setCurFilm((HashMap<String, String>) ((ListView) activity.findViewById(R.id.films_ListView)).getItemAtPosition(1));
        push(new ScegliCinemaFragment(), true);
        waitForText("Cinema Demo");
        assertTrue(shows("LA CASA SUL LAGO") && !shows("Cinema Demo Due"));
        tap("Cinema Demo");
        assertTrue(top() instanceof OrariFragment);
        waitForText("20:30");
    }

    @Test
    public void ticketsChooserOpensTheBookingsAtTheChosenCinema() {
        // A booking at cinema 3561 made outside the app, for the chooser to lead to.
        reservedElsewhere("3561", "5101", "C4[1]");
        loginOnTab(3);
        // The chooser needs the login to be done before it is pushed.
        waitFor(() -> state().getIsLogged());
        push(new TicketsFragment(), false);
        waitForText("Cinema Demo Due");
        tap("Cinema Demo Due");
        assertTrue(top() instanceof MyPrenotazioniFragment);
        waitForText("IL GRANDE VIAGGIO");
        assertTrue(shows("Posti: C4"));
    }
}
