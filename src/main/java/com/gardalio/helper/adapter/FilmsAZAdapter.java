/*
 * Binds an alphabetical film list in which header entries, marked by a non-null "section" value,
 * are mixed with film entries that show a poster, title, description and running time. Two view
 * types keep header rows and film rows from being recycled into each other. Each row's views live
 * in a PointsHolder stored as the row's tag, and the holder is given the current item on every
 * call. Taps on the row and on the schedule button go to the item listener, and the details button
 * goes to the info listener; each listener receives the tapped view, whose tag is the holder.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.facebook.drawee.view.SimpleDraweeView;

import it.gardalio.moderno.R;

import java.util.HashMap;

public class FilmsAZAdapter<T extends HashMap<String, String>> extends CommonAdapter<T>{
	
	private Fragment fParent;

	/**
	 * Holds the holder of the row bound by the latest getView call; each call reassigns it first.
	 */
	private PointsHolder holder;
	
	public FilmsAZAdapter(Context context) {
		super(context);
	}
    public FilmsAZAdapter() {
		super();
	}
    
	/**
	 * Taps are dropped while no item listener is set.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				if (itemActionClickListener != null)
					itemActionClickListener.onClick(v);
		}
	};
	/**
	 * Taps are dropped while no info listener is set.
	 */
	protected View.OnClickListener infoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				if (infoActionClickListener != null)
					infoActionClickListener.onClick(v);
		}
	};
	
	/** Headers and films are two view types, so a recycled row is always of its item's kind. */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		// An entry whose "section" is "A" gives type 1, and a film entry without that key gives 0;
		// both stay below the count of 2.
		return items.get(position).get("section") != null ? 1 : 0;
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T t = items.get(position);
		if(convertView==null){
			// The layout is chosen only when a view is first inflated; the view types keep a
			// recycled convertView of the same kind. The header layout holds none of the film ids
			// looked up below, so their holder fields are null on a header.
			if (t.get("section") != null)
				convertView = View.inflate(context, R.layout.fragment_film_header, null);
			else
				convertView = View.inflate(context, R.layout.fragment_filmaz_cell, null);
	        holder = new PointsHolder();
	        holder.t = t;
            holder.position = position;
	        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);
        	holder.progress = (ProgressBar) convertView.findViewById(R.id.cell_image_progress);
	        holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
	        holder.description = (TextView) convertView.findViewById(R.id.cell_descr);
	        holder.durata = (TextView) convertView.findViewById(R.id.cell_durata);
	        holder.scheda = (Button) convertView.findViewById(R.id.cell_scheda);
	        holder.orari = (Button) convertView.findViewById(R.id.cell_orari);
	        convertView.setTag(holder);
	        convertView.setOnClickListener(onClickListener);
	        convertView.setClickable(true);
		} else {
			holder = (PointsHolder) convertView.getTag();
	        holder.t = t;
            holder.position = position;
		}
        t = holder.t;
        // Both buttons are retagged on every call because the holder now describes this position.
        holder.scheda.setTag(holder);
        holder.scheda.setOnClickListener(infoClickListener);
        holder.scheda.setClickable(true);
        holder.orari.setTag(holder);
        holder.orari.setOnClickListener(onClickListener);
        holder.orari.setClickable(true);
        
        // The application object must be a DataManager; its state manager supplies the currently
        // chosen cinema.
        DataManager application = (DataManager) context.getApplicationContext();
		MyStateManager stateManager = application.getStateManager();
        // The poster parameters are chosen in order: a non-blank title hash first; otherwise the
        // current cinema's id with the film's code; otherwise, when Constants.SingleCinema is set,
        // the fixed cinema id. If none applies, both codes stay "0".
        String image_hash = "", cinema_code = "0", film_code = "0";
        // The value is trimmed, so a hash made only of spaces counts as missing.
        if (t.containsKey("HashTitoloFilm") && t.get("HashTitoloFilm") != null && !t.get("HashTitoloFilm").trim().equals("")) {
        	image_hash = t.get("HashTitoloFilm");
		} else if (stateManager.getCurCinema() != null) {
			cinema_code = stateManager.getCurCinema().get("id_cinema");
			film_code = t.get("iCodFilm");
		} else if (Constants.SingleCinema) {
			cinema_code = Constants.IdCinema;
			film_code = t.get("iCodFilm");
		}
        // With no hash, a current cinema id of "12" and an iCodFilm of "345", the URL carries
        // idcinema=12 and idevento=345.
        String imageUrl = "https://mobile.webtic.it/mobile/HandlerLocandina.ashx?idcinema="+cinema_code+"&idevento="+film_code+"&t=0&i=png-s&hash="+image_hash;
        holder.image.setImageURI(imageUrl);
        // The image is shown and the progress bar hidden at once, while the image view loads the
        // URL by itself.
        holder.image.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
        // A missing text clears the field, so a recycled row shows no stale text.
        if (t.containsKey("TitoloFilm") && !t.get("TitoloFilm").equals(""))
        	holder.nome.setText(t.get("TitoloFilm"));
        else
        	holder.nome.setText("");
        if (t.containsKey("Descrizione") && !t.get("Descrizione").equals(""))
        	holder.description.setText(t.get("Descrizione"));
        else
        	holder.description.setText("");
        // The label comes from a string resource and is set in bold before the value, so "120"
        // shows as the bold label followed by " 120".
        if (t.containsKey("Durata") && !t.get("Durata").equals(""))
        	holder.durata.setText(Html.fromHtml("<b>"+context.getString(R.string.Durata)+":</b> "+t.get("Durata")));
        else
        	holder.durata.setText("");
		return convertView;
	}
	
	/**
	 * Caches a row's views together with the item and position the row shows; it is the tag of the
	 * row and of both buttons.
	 */
	public class PointsHolder {
		public int position;
		public T t;
		
		public SimpleDraweeView image;
        public ProgressBar progress;
		public TextView nome;
		public TextView description;
		public TextView durata;
		public Button scheda;
		public Button orari;
	}
	
	public void setFParent(Fragment fParent) {
		this.fParent = fParent;
	}
	
}
