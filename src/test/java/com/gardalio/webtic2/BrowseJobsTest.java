/*
 * Exercises the browsing screens end to end: the cinema tab with navigation, the film tab's today,
 * A-Z and news sub-tabs, a film's sheet and trailer, and the showtimes with what each show allows.
 * Tests start the app, switch tabs and sub-tabs, wait for a text and then compare the texts found
 * in the shown views. Several run on a tall screen so a whole list is laid out at once. The
 * helpers at the end reach a screen's nested tabs, find an action bar item by title and build the
 * day headers of the showtimes.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;

import com.gardalio.AppTestCase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2–5: the cinema tab, the film tab with its news, the film sheet and the showtimes. */
public class BrowseJobsTest extends AppTestCase {

    /** A screen tall enough to show a whole film list. */
    private static final String TALL = "w360dp-h1600dp";
    /**
     * Today's three titles: the today sub-tab lists only these, the second sub-tab lists them
     * along with later films.
     */
    private static final List<String> TODAY = Arrays.asList("IL GRANDE VIAGGIO", "LA CASA SUL LAGO", "NOTTE DI STELLE");

    @Test
    @Config(qualifiers = TALL)
    public void cinemaTabShowsTheCinemaItsFilmsAndStartsNavigation() {
        ComponentName navigator = new ComponentName("com.example.nav", "com.example.nav.Navigate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        // An activity answering ACTION_VIEW on google.navigation URIs is registered, so the menu
        // item finds an app and starts it with the cinema's coordinates.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(navigator);
        packages.addIntentFilterForActivity(navigator, filter);
        startApp();
        activity.mTabHost.setCurrentTab(1);
        waitForText("Tel: 0187 000001");
        Fragment sheet = top();
        assertTrue(texts(sheet.getView()).containsAll(Arrays.asList("CINEMA DEMO", "VIA ROMA 1", "Sarzana, Sp")));
        waitForText("NOTTE DI STELLE");
        // The sheet's first sub-tab lacks tomorrow's film; the second adds it and still holds
        // today's.
        assertFalse(texts(subTab(sheet)).contains("ARRIVA DOMANI"));
        subTabs(sheet).setCurrentTab(1);
        waitForText("ARRIVA DOMANI");
        assertTrue(texts(subTab(sheet)).containsAll(TODAY));

        tap(menuItem("Indicazioni stradali"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=44.1136,9.9601", started.getDataString());
    }

    @Test
    public void withoutANavigationAppTheNavigationItemSaysSo() {
        // With no activity registered for the navigation URI, the item shows a toast and starts
        // nothing.
        startApp();
        activity.mTabHost.setCurrentTab(1);
        waitForText("Tel: 0187 000001");
        tap(menuItem("Indicazioni stradali"));
        assertEquals("Nessuna app di navigazione installata.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = TALL)
    public void filmTabListsTodaysFilmsOnlyAndRefreshes() throws Exception {
        startApp();
        waitForText("NOTTE DI STELLE");
        View oggi = subTab(top());
        assertTrue(texts(oggi).containsAll(TODAY));
        assertFalse(texts(oggi).contains("ARRIVA DOMANI"));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) oggi.findViewById(R.id.swipe1);
        // The spinner must be on right after the pull and off once the reload ends, with the list
        // still holding today's titles.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertTrue(texts(oggi).containsAll(TODAY));
    }

    /** The index jumps to a letter's first film; a title that starts with a digit is under "#", one kept lower-case under its own letter. */
    @Test
    public void aToZListJumpsToALettersFirstFilm() {
        // Film 104 now starts with a digit and film 103 is lower-case, so the index reads "#",
        // "I", "L", "n", each letter as its titles spell it.
        server.edit("film", "104", "TitoloFilm", "1984 DOMANI");
        server.edit("film", "103", "TitoloFilm", "notte di stelle");
        startApp();
        waitForText("IL GRANDE VIAGGIO");
        subTabs(top()).setCurrentTab(1);
        waitForText("1984 DOMANI");
        View az = subTab(top());
        ViewGroup index = (ViewGroup) az.findViewById(R.id.indexer_layout);
        assertEquals(Arrays.asList("#", "I", "L", "n"), texts(index));
        // On the default screen the lower-case title is not among the shown rows until its letter
        // is tapped; after that jump the digit title is gone, and "#" brings it back.
        assertFalse(texts(az).contains("notte di stelle"));
        tap(withText(index, "n"));
        assertTrue(texts(az).contains("notte di stelle") && !texts(az).contains("1984 DOMANI"));
        tap(withText(index, "#"));
        assertTrue(texts(az).contains("1984 DOMANI"));
    }

    @Test
    public void newsTabListsTheFeedAndOpensAnItem() {
        startApp();
        waitForText("IL GRANDE VIAGGIO");
        subTabs(top()).setCurrentTab(2);
        waitForText("Redazione Oggi al cinema");
        View news = subTab(top());
        assertTrue(texts(news).contains("IL GRANDE VIAGGIO"));
        tap(row(withText(news, "IL GRANDE VIAGGIO")));
        OACFeedFragment item = waitForScreen(OACFeedFragment.class);
        // The item's page is loaded as HTML data, so the shadow's last loadDataWithBaseURL call
        // holds its text.
        String html = shadowOf((WebView) item.getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Due amici attraversano l'Europa in bicicletta"));
    }

    @Test
    public void filmSheetShowsDetailsPlaysTheTrailerAndLeadsToShowtimes() {
        startApp();
        waitForText("IL GRANDE VIAGGIO");
        tap(near(withText(subTab(top()), "IL GRANDE VIAGGIO"), R.id.cell_scheda));
        SchedaFilmFragment sheet = waitForScreen(SchedaFilmFragment.class);
        // The details may arrive after the sheet is shown, so the test polls for the director
        // line.
        waitFor(() -> texts(sheet.getView()).toString().contains("Regia: Anna Bianchi"));
        assertTrue(texts(sheet.getView()).containsAll(Arrays.asList("IL GRANDE VIAGGIO", "Durata: 118")));

        tap(R.id.schedafilm_trailer);
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        // The trailer button starts TrailerActivity, which must load the film's embed URL with
        // autoplay on.
        assertEquals("https://www.youtube.com/embed/StandIn0101?autoplay=1", loadedUrl(TrailerActivity.class, trailer));

        tap(R.id.schedafilm_orari);
        waitForScreen(OrariFragment.class);
        waitForText("18:00");
    }

    @Test
    @Config(qualifiers = TALL)
    public void showtimesThenLoginThenSeatMap() {
        openShowtimes("IL GRANDE VIAGGIO", "18:00");
        View times = top().getView();
        // day(0) to day(2) are the headers of today and the next two days, written as the list
        // writes them.
        assertTrue(texts(times).containsAll(Arrays.asList(day(0), "18:00", "21:00", day(1), day(2))));

        tap("18:00");
        assertEquals(Arrays.asList("Prenota", "Acquista con carta di credito", "Acquista con Cinecard"), items());
        choose("Prenota");
        waitForScreen(LoginFragment.class);
        logIn(USER, "password1");
        View map = waitForScreen(MappaFragment.class).getView();
        // The map's header joins the show's date, as dd/MM/yyyy, and its time with " - ".
        assertTrue(texts(map).contains(new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " - 18:00"));
        assertEquals("prenota", state().getAcquistaprenota());

        // the seat map hides the tab bar; Back to the showtimes shows it again
        assertEquals(View.INVISIBLE, activity.mTabHost.getTabWidget().getVisibility());
        activity.onBackPressed();
        waitForScreen(OrariFragment.class);
        // Back to the showtimes must make the tab bar, hidden by the seat map, visible again.
        assertEquals(View.VISIBLE, activity.mTabHost.getTabWidget().getVisibility());
    }

    @Test
    @Config(qualifiers = TALL)
    public void aShowtimeOffersJustWhatItsFlagsAllow() {
        openShowtimes("LA CASA SUL LAGO", "17:30");
        ListView days = (ListView) top().getView().findViewById(R.id.orari_ListView);
        // getChildAt(0) is the first day shown, today, and getChildAt(1) tomorrow; the same time
        // carries different flags on each day.
        tap(row(withText(days.getChildAt(0), "17:30")));
        assertEquals("Per questo spettacolo non è possibile prenotare né acquistare dall'app.", message());
        tap(row(withText(days.getChildAt(0), "20:30")));
        assertEquals(Arrays.asList("Prenota"), items());
        tap(row(withText(days.getChildAt(1), "20:30")));
        assertEquals(Arrays.asList("Acquista con carta di credito", "Acquista con Cinecard"), items());
    }

    /** The service's own layout: indented XML, and a show without a hall name as an empty element. */
    @Test
    @Config(qualifiers = TALL)
    public void aShowWithoutAHallNameShowsItsHallNumber() throws Exception {
        // One show today whose empty sala element leaves only the hall number; %d takes that
        // number, so each answer names its own hall.
        String show = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<programmazioneList>\n  <film>\n"
                + "    <iCodEvento>5001</iCodEvento>\n    <sOraInizio>18:00</sOraInizio>\n    <sDataSolare>"
                + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "</sDataSolare>\n    <sala />\n    <iCodSala>%d</iCodSala>\n  </film>\n</programmazioneList>";
        server.edit("film", "103", "HashTitoloFilm", ""); // known by its id alone: its showtimes are asked for by id
        // Each answering(...) replaces one call's reply until closed, and try-with-resources
        // closes both even when an assertion fails; the call by hash answers hall 1, the call by
        // id, used for film 103, hall 2.
        try (AutoCloseable byHash = answering("_getProgrammazioneFromFilm", String.format(show, 1));
             AutoCloseable byId = answering("_getProgrammazione", String.format(show, 2))) {
            openShowtimes("IL GRANDE VIAGGIO", "18:00");
            assertTrue(texts(top().getView()).toString(), texts(top().getView()).contains("Sala 1"));
            activity.onBackPressed();
            waitForText("NOTTE DI STELLE");
            tap(near(withText(root(), "NOTTE DI STELLE"), R.id.cell_orari));
            waitForText("Sala 2");
        }
    }

    // -------------------------------------------------------------------------------------------

    private static String day(int offset) {
        // Moves today by offset days and formats the date in the default locale;
        // WordUtils.capitalize then upper-cases each word's first letter, as the headers show it.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return WordUtils.capitalize(new SimpleDateFormat("EEEE dd MMMM yyyy").format(c.getTime()));
    }

    private static TabHost subTabs(Fragment screen) {
        return (TabHost) screen.getView().findViewById(android.R.id.tabhost);
    }

    /** The shown sub-tab (FragmentTabHost content) of a screen. */
    private static View subTab(Fragment screen) {
        // Only the sub-tab currently in realtabcontent is reached, so switch tabs and wait before
        // reading it.
        return screen.getChildFragmentManager().findFragmentById(R.id.realtabcontent).getView();
    }

    private View menuItem(String title) {
        // Matches only menu items shown as ActionMenuItemView buttons, compared by the exact title
        // string.
        return find(root(), v -> v instanceof ActionMenuItemView
                && title.equals(((ActionMenuItemView) v).getItemData().getTitle().toString()));
    }
}
