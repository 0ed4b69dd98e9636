package com.gardalio.webtic2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.helper.api.APIGetInfoFilm;
import com.gardalio.helper.api.APIGetTrailer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The film sheet of the current film (stateManager.getCurFilm()): poster, title, duration,
 * description, the details of APIGetInfoFilm, the trailer and a way on to the showtimes. The
 * optional argument "fromFilm" says that the film lists were not opened from a cinema.
 */
public class SchedaFilmFragment extends Fragment {

	/** Detail keys of the APIGetInfoFilm reply shown on the sheet, with their labels. */
	private static final String[] INFO_KEYS = {"Genere", "Regia", "Attori", "Nazionalita", "Anno"};
	/**
	 * Parallel to INFO_KEYS: same length and order, one label per key.
	 */
	private static final int[] INFO_LABELS = {R.string.SchedaFilmGenere, R.string.SchedaFilmRegia,
			R.string.SchedaFilmAttori, R.string.SchedaFilmNazionalita, R.string.SchedaFilmAnno};

	private View rootView;
	private MyStateManager stateManager;
	private ActionBar actionBar;

	private boolean fromFilm = false;

	/** Kept across view re-creation, so that coming back does not call the server again. */
	private HashMap<String, String> info = null;

	/** A trailer URL (mp4, YouTube or a page), or a trailer-feed permalink; null when none. */
	private String trailerUrl = null;
	/**
	 * Set only when trailerUrl is null; the two are never both set.
	 */
	private String trailerPermalink = null;

	public SchedaFilmFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_schedafilm, container, false);

		// Drops the previous screen's menu items; the sheet is locked to portrait.
		setHasOptionsMenu(false);
		getActivity().invalidateOptionsMenu();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		stateManager = ((DataManager) getActivity().getApplicationContext()).getStateManager();

		if (getArguments() != null) {
			// A missing argument or key means false, so the showtimes button goes straight to
			// OrariFragment.
			fromFilm = getArguments().getBoolean("fromFilm", false);
		}

		// The current film must be set before this screen is shown; it is used without a null
		// check.
		HashMap<String, String> film = stateManager.getCurFilm();

		// Poster: the same rule as the showtimes. A non-blank hash alone, else the cinema and film
		// ids, else (single cinema, no current cinema) the build's cinema.
		SimpleDraweeView locandina = (SimpleDraweeView) rootView.findViewById(R.id.schedafilm_locandina);
		// Parts not chosen keep these defaults; e.g. no hash, cinema "12", film "345" gives
		// idcinema=12&idevento=345&t=0&i=png-l&hash= with an empty hash.
		String hash = ""; String idcinema = "0"; String idevento = "0";
		if (film.containsKey("HashTitoloFilm") && film.get("HashTitoloFilm") != null && !film.get("HashTitoloFilm").trim().equals("")) {
			hash = film.get("HashTitoloFilm");
		} else if (stateManager.getCurCinema() != null) {
			idcinema = stateManager.getCurCinema().get("id_cinema");
			idevento = film.get("iCodFilm");
		} else if (Constants.SingleCinema) {
			idcinema = Constants.IdCinema;
			idevento = film.get("iCodFilm");
		}
		String locUrl =
				"https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx?idcinema=" + idcinema + "&idevento=" + idevento + "&t=0&i=png-l&hash=" + hash + "";
		locandina.setImageURI(locUrl);
		locandina.setVisibility(View.VISIBLE);

		Button orari = (Button) rootView.findViewById(R.id.schedafilm_orari);
		orari.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same choice as the rows of the film lists: the cinema chooser when the film
				// was reached outside a cinema in a multi-cinema build, else the showtimes.
				if (fromFilm && !Constants.SingleCinema) {
					ScegliCinemaFragment scegliCinemaFragment = new ScegliCinemaFragment();
					// The current container must be set, as it is used unchecked.
					stateManager.getCurFragment().replaceFragment(scegliCinemaFragment, true);
				} else {
					OrariFragment orariFragment = new OrariFragment();
					stateManager.getCurFragment().replaceFragment(orariFragment, true);
				}
			}
		});

		Button trailer = (Button) rootView.findViewById(R.id.schedafilm_trailer);
		trailer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A direct URL wins; the feed is asked only when the film has a permalink and no
				// URL.
				if (trailerUrl != null) {
					ScegliCinemaFragment.playMovie(getActivity(), trailerUrl);
				} else if (trailerPermalink != null) {
					loadTrailer();
				}
			}
		});

		// Filled from the current film at once; the card, when it arrives, fills it again.
		setFilmInfo();

		// A failed request leaves info null, so the next view of this screen asks again.
		if (info == null) {
			refreshAction();
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView on every view creation, so the bar is set again when coming back
		// to this screen.
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setCustomView(R.layout.actionbar_title);
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Constants.ActionBarColor)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

			((TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle)).setText(getString(R.string.SchedaFilmTitolo));
		}
	}

	/**
	 * The film card: by hash when the film has one, else by cinema and film id.
	 */
	private void refreshAction() {
		HashMap<String, String> film = stateManager.getCurFilm();

		APIGetInfoFilm api = new APIGetInfoFilm(getActivity(), new APIGetInfoFilm.APIGetInfoFilmCallback() {
			@Override
			public void onAPIGetInfoFilmOk(final HashMap<String, String> object) {
				// A reply after the fragment left its activity is dropped; isAdded is checked
				// again on the UI thread, as the fragment may be removed meanwhile.
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!isAdded() || rootView == null) return;
						info = object;
						setFilmInfo();
					}
				});
			}

			@Override
			public void onAPIGetInfoFilmError(String msg) {
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!isAdded()) return;
						loadError();
					}
				});
			}
		});

		// Same choice as the poster, but here the hash is trimmed before it is sent.
		if (film.get("HashTitoloFilm") != null && !film.get("HashTitoloFilm").trim().equals("")) {
			api.getInfoFromHash(film.get("HashTitoloFilm").trim());
		} else {
			// Without a usable current cinema id the build's cinema is asked, in every build; the
			// poster instead uses "0" unless single-cinema.
			String idcinema = Constants.IdCinema;
			if (stateManager.getCurCinema() != null && stateManager.getCurCinema().get("id_cinema") != null) {
				idcinema = stateManager.getCurCinema().get("id_cinema");
			}
			api.getInfoFromIdCinemaAndFilm(idcinema, film.get("iCodFilm"));
		}
	}

	/**
	 * Fills the sheet from the current film, completed by the film card once it has arrived.
	 */
	private void setFilmInfo() {
		String titolo = value("TitoloFilm");
		if (titolo != null) {
			((TextView) rootView.findViewById(R.id.schedafilm_titolo)).setText(titolo.toUpperCase());
		}

		String durata = value("Durata");
		TextView durataView = (TextView) rootView.findViewById(R.id.schedafilm_durata);
		if (durata != null) {
			// The duration is escaped; the description below is rendered as the HTML it holds.
			durataView.setText(Html.fromHtml("<b>" + getString(R.string.Durata) + ":</b> " + TextUtils.htmlEncode(durata)));
			durataView.setVisibility(View.VISIBLE);
		} else {
			durataView.setVisibility(View.GONE);
		}

		String descrizione = value("Descrizione");
		TextView descrizioneView = (TextView) rootView.findViewById(R.id.schedafilm_descrizione);
		if (descrizione != null) {
			descrizioneView.setText(Html.fromHtml(descrizione));
			descrizioneView.setVisibility(View.VISIBLE);
		} else {
			descrizioneView.setVisibility(View.GONE);
		}

		// One line per detail the card holds, e.g. "Regia: Anna Bianchi".
		StringBuilder dettagli = new StringBuilder();
		if (info != null) {
			for (int i = 0; i < INFO_KEYS.length; i++) {
				String v = info.get(INFO_KEYS[i]);
				// Blank details are skipped; the break goes only between lines, never before the
				// first.
				if (v != null && !v.trim().equals("")) {
					if (dettagli.length() > 0) dettagli.append("<br/>");
					dettagli.append("<b>").append(getString(INFO_LABELS[i])).append(":</b> ").append(TextUtils.htmlEncode(v.trim()));
				}
			}
		}
		TextView dettagliView = (TextView) rootView.findViewById(R.id.schedafilm_dettagli);
		if (dettagli.length() > 0) {
			dettagliView.setText(Html.fromHtml(dettagli.toString()));
			dettagliView.setVisibility(View.VISIBLE);
		} else {
			dettagliView.setVisibility(View.GONE);
		}

		// Trailer: a non-blank iCodTrailerYouTube is played as ScegliCinemaFragment does; else a
		// trailer page named by "permalink" is looked up in the trailer feed.
		trailerUrl = value("iCodTrailerYouTube");
		trailerPermalink = trailerUrl == null ? value("permalink") : null;
		Button trailer = (Button) rootView.findViewById(R.id.schedafilm_trailer);
		// The button is hidden when neither way to a trailer exists.
		trailer.setVisibility((trailerUrl != null || trailerPermalink != null) ? View.VISIBLE : View.GONE);
	}

	/** A non-blank value of the current film, else of the film card; null when neither has it. */
	private String value(String key) {
		HashMap<String, String> film = stateManager.getCurFilm();
		// A non-blank film value wins over the card's, and both are returned trimmed.
		if (film.get(key) != null && !film.get(key).trim().equals("")) {
			return film.get(key).trim();
		}
		if (info != null && info.get(key) != null && !info.get(key).trim().equals("")) {
			return info.get(key).trim();
		}
		return null;
	}

	/** The trailer feed's mp4 clips of the film's page; the first is played. */
	private void loadTrailer() {
		new APIGetTrailer(getActivity(), new APIGetTrailer.APIGetTrailerCallback() {
			@Override
			public void onAPIGetTrailerOk(final ArrayList<HashMap<String, String>> result) {
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!isAdded()) return;
						ScegliCinemaFragment.playMovie(getActivity(), result.get(0).get("url"));
					}
				});
			}

			@Override
			public void onAPIGetTrailerError(String error) {
				if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!isAdded()) return;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.SchedaFilmTrailerErrore))
								.setCancelable(false)
								.setTitle(getString(R.string.Attenzione))
								.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}).getTrailerUrl(trailerPermalink);
	}

	/**
	 * Shared error dialog: Ok leaves this screen, Retry asks for the film card again.
	 */
	private void loadError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable: the error ends only by Ok, which leaves the sheet, or by Retry.
		builder.setMessage(getString(R.string.ServerError))
				.setCancelable(false)
				.setTitle(getString(R.string.Errore))
				.setNegativeButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						stateManager.getCurFragment().popFragment();
					}
				})
				.setNeutralButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Retry asks with the same hash or id choice; another failure shows this
						// dialog again.
						refreshAction();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
