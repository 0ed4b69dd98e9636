package com.gardalio.helper.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.gardalio.moderno.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

/**
 * The user's bookings: one row per grouped booking as MyPrenotazioniFragment builds them (the
 * first ticket's fields plus listaPosti and prezzoTotale). A row tap goes to the item listener,
 * with the row's PointsHolder as the tapped view's tag.
 */
public class MyPrenotazioniAdapter<T extends HashMap<String, Object>> extends CommonAdapter2<T> {

	private Fragment fParent;

	private PointsHolder holder;

	public MyPrenotazioniAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T t = items.get(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.fragment_myprenotazioni_cell, null);
			holder = new PointsHolder();
			holder.titolo = (TextView) convertView.findViewById(R.id.cell_titolo);
			holder.data = (TextView) convertView.findViewById(R.id.cell_data);
			holder.posti = (TextView) convertView.findViewById(R.id.cell_posti);
			holder.prezzo = (TextView) convertView.findViewById(R.id.cell_prezzo);
			holder.tipo = (TextView) convertView.findViewById(R.id.cell_tipo);
			convertView.setTag(holder);
			// CommonAdapter2's listener hands the row (whose tag is the holder) to the item listener.
			convertView.setOnClickListener(onClickListener);
			convertView.setClickable(true);
		} else {
			holder = (PointsHolder) convertView.getTag();
		}
		// These are rebound on every call, so a tap on a recycled row reports the booking it shows
		// now.
		holder.t = t;
		holder.position = position;

		// Every text is set on every bind, so a recycled row never keeps another booking's values.
		holder.titolo.setText(text(t.get("Titolo")));
		// For example, "25-12-2025" and "21:00" give "Giovedì 25 Dicembre 2025 - 21:00". When both
		// fields are missing, only " - " is left.
		holder.data.setText(giorno(text(t.get("DataEvento"))) + " - " + text(t.get("OraEvento")));
		holder.posti.setText(context.getString(R.string.CellPosti) + ": " + text(t.get("listaPosti")));
		holder.prezzo.setText(context.getString(R.string.PrezzoTotale) + ": " + euro(text(t.get("prezzoTotale"))));
		// text() never returns null, so the equals checks below need no null guard. An unknown
		// type is shown upper-cased as it came, and a missing type shows as empty text.
		String tipo = text(t.get("TIPO_PRENOTAZIONE"));
		if (tipo.equals("PRENOTAZIONE"))
			tipo = context.getString(R.string.TipoPrenotazione);
		else if (tipo.equals("CINECARD"))
			tipo = context.getString(R.string.TipoCinecard);
		else if (tipo.equals("CREDIT CARD"))
			tipo = context.getString(R.string.TipoAcquisto);
		holder.tipo.setText(tipo.toUpperCase());
		return convertView;
	}

	/**
	 * Null becomes the empty string, so every field can be concatenated and compared directly.
	 */
	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * "25-12-2025" becomes e.g. "Giovedì 25 Dicembre 2025" (device locale); an unreadable date is
	 * shown as it came.
	 */
	private static String giorno(String data) {
		try {
			// Both formats use the device locale. An empty field fails to parse and comes back
			// empty.
			return WordUtils.capitalize(new SimpleDateFormat("EEEE dd MMMM yyyy").format(new SimpleDateFormat("dd-MM-yyyy").parse(data)));
		} catch (ParseException e) {
			return data;
		}
	}

	/**
	 * "17.0" becomes "17,00 €"; a value that is not a number is shown as it came.
	 */
	private static String euro(String importo) {
		try {
			// DecimalFormat rounds half-even, so "17.125" gives "17,12" and "17.375" gives
			// "17,38". The replace changes only a dot separator; a locale that already gives a
			// comma is unchanged.
			return new DecimalFormat("0.00").format(Float.parseFloat(importo)).replace(".", ",") + " €";
		} catch (NumberFormatException e) {
			return importo;
		}
	}

	/**
	 * Row view holder. It is the tag of the row view, which is how the item listener finds the
	 * tapped item.
	 */
	public class PointsHolder {
		public int position;
		public T t;

		public TextView titolo;
		public TextView data;
		public TextView posti;
		public TextView prezzo;
		public TextView tipo;
	}

	public void setFParent(Fragment fParent) {
		this.fParent = fParent;
	}

}
