/*
 * Picks the screen of the tickets tab from the login state held by the application's DataManager.
 * A logged-in user gets a TicketsFragment, or a MyPrenotazioniFragment given Constants.IdCinema as
 * "cinema" when Constants.SingleCinema is set. A logged-out user gets a LoginFragment flagged
 * "fromTickets". onDestroyView records the login state, and onActivityCreated compares it with the
 * current one.
 */
package com.gardalio.helper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardalio.webtic2.LoginFragment;
import com.gardalio.webtic2.MyPrenotazioniFragment;
import com.gardalio.webtic2.TicketsFragment;

import it.gardalio.moderno.R;

public class TicketsContainerFragment extends BaseContainerFragment {
    private boolean mIsViewInited;
    /**
     * Login state at the last onDestroyView; it starts false and is compared only after
     * mIsViewInited is true.
     */
    private boolean mIsLogged;
    private Bundle bundle;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        bundle = getArguments();
        return inflater.inflate(R.layout.container_fragment, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the tab's screens are kept on return, unless the user logged in or out since leaving it
        if (!mIsViewInited || mIsLogged != ((DataManager)getActivity().getApplicationContext()).getStateManager().getIsLogged()) {
            mIsViewInited = true;
            initView();
        }
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Read while the activity is still attached; this is the value the next onActivityCreated
        // checks, so a login in between rebuilds the tab.
        mIsLogged = ((DataManager)getActivity().getApplicationContext()).getStateManager().getIsLogged();
    }

    private void initView() {
        if (((DataManager)getActivity().getApplicationContext()).getStateManager().getIsLogged()) {
            if (Constants.SingleCinema) {
                Fragment fragment = new MyPrenotazioniFragment();
                Bundle bundle = new Bundle();
                // Passes the configured cinema id so the bookings screen is limited to that
                // cinema.
                bundle.putString("cinema", Constants.IdCinema);
                fragment.setArguments(bundle);
                replaceFragment(fragment, false);
            } else {
                replaceFragment(new TicketsFragment(), false);
            }
        } else {
            Fragment fragment = new LoginFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromTickets", true);
            fragment.setArguments(bundle);
            replaceFragment(fragment, false);
        }
    }

}
