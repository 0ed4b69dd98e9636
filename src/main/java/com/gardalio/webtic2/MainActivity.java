package com.gardalio.webtic2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardalio.helper.BaseContainerFragment;
import com.gardalio.helper.CinemaContainerFragment;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.FilmContainerFragment;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.PromoContainerFragment;
import com.gardalio.helper.TicketsContainerFragment;
import com.gardalio.helper.WebticContainerFragment;
import com.thefinestartist.finestwebview.FinestWebView;

/**
 * The app's one activity: a FragmentTabHost of the five tab containers (0 Film, 1 Cinema, 2 Promo,
 * 3 Tickets, 4 Account), Back and Up within the current tab, and the deep links of a push.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Indexes follow the order of the addTab calls in onCreate; reordering the tabs changes them.
     */
    private static final int TAB_FILM = 0;
    private static final int TAB_CINEMA = 1;

    public FragmentTabHost mTabHost;
    public PromoFragment promoFragment = null;

    private MyStateManager stateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        stateManager = ((DataManager) getApplicationContext()).getStateManager();

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.main_tabcontent);
        addTab("film", R.string.TabFilm, FilmContainerFragment.class);
        addTab("cinema", R.string.Cinema, CinemaContainerFragment.class);
        // hidden, not left out, so that index 3 stays the Tickets tab
        addTab("promo", R.string.TabPromo, PromoContainerFragment.class)
                .setVisibility(Constants.HavePromo ? View.VISIBLE : View.GONE);
        addTab("tickets", R.string.TabBiglietti, TicketsContainerFragment.class);
        addTab("account", R.string.TabAccount, WebticContainerFragment.class);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // the screens push onto the current container at once after setCurrentTab
                getSupportFragmentManager().executePendingTransactions();
                // Every tab's container is a BaseContainerFragment; recording it makes Back and
                // the screens act on the tab now shown.
                stateManager.setCurFragment((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(tabId));
                mTabHost.getTabWidget().setVisibility(View.VISIBLE);
            }
        });
        mTabHost.setCurrentTab(Constants.StartCinema ? TAB_CINEMA : TAB_FILM);
        // Runs after the tabs exist, since a deep link switches tab.
        handleIntent(getIntent());
    }

    /** Adds a tab whose indicator is its title; returns the indicator. */
    private View addTab(String tag, int title, Class<?> container) {
        TextView indicator = new TextView(this);
        indicator.setText(title);
        indicator.setGravity(Gravity.CENTER);
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator), container, null);
        return indicator;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // So that a later getIntent returns this push, not the one that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Deep links "://cinema/ID", "://film/ID", "://schedafilm/ID", and the extra "launchUrl". */
    private void handleIntent(Intent intent) {
        Uri data = intent.getData();
        // A URI without host or last path segment is ignored; the launchUrl extra is still
        // handled.
        if (data != null && data.getHost() != null && data.getLastPathSegment() != null) {
            String id = data.getLastPathSegment();
            // Film, schedafilm and any other host open the Film tab; only cinema opens Cinema.
            int tab = TAB_FILM;
            if (data.getHost().equals("cinema")) {
                MyStateManager.showCinema = true;
                MyStateManager.showCinemaId = id;
                tab = TAB_CINEMA;
            } else if (data.getHost().equals("film")) {
                MyStateManager.showFilm = true;
                MyStateManager.showFilmId = id;
            } else if (data.getHost().equals("schedafilm")) {
                MyStateManager.showSchedaFilm = true;
                MyStateManager.showFilmId = id;
            }
            Fragment container = getSupportFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
            // Setting the tab already shown does not change tab, so without the rebuild a request
            // for that tab would wait.
            if (mTabHost.getCurrentTab() == tab && container != null) {
                // the tab's screens read the request when its root is built again
                getSupportFragmentManager().beginTransaction().detach(container).attach(container).commitNow();
            }
            mTabHost.setCurrentTab(tab);
        }
        String launchUrl = intent.getStringExtra("launchUrl");
        if (launchUrl != null) {
            new FinestWebView.Builder(this).show(launchUrl);
        }
    }

    @Override
    public void onBackPressed() {
        mTabHost.getTabWidget().setVisibility(View.VISIBLE);
        BaseContainerFragment container = stateManager.getCurFragment();
        // With no recorded container, or nothing left to pop in it, the default Back runs and the
        // activity ends.
        if (container == null || !container.popFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes the way of the Back key, so that a screen's own Back handling runs too
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Both halves are sent, as the activity acts on Back at key up after a tracked key
            // down.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
