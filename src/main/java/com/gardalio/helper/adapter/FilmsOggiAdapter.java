/*
 * Binds a list of film entries, each a string map, to rows that show a poster, title, description
 * and running time, with a details button and a schedule button. The row layout is inflated once
 * per view, and its views are kept in a PointsHolder stored as the row's tag. On every call the
 * holder is given the current item and position. Row and schedule-button taps go to the item
 * listener and the details button to the info listener, each receiving the tapped view, whose tag
 * is the holder. Poster URLs are built from a title hash or from cinema and film codes.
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

public class FilmsOggiAdapter<T extends HashMap<String, String>> extends CommonAdapter<T>{

	private Fragment fParent;
	
	/**
	 * Holds the holder of the row bound by the latest getView call; each call reassigns it before
	 * use.
	 */
	private PointsHolder holder;
	
	public FilmsOggiAdapter(Context context) {
		super(context);
	}
    public FilmsOggiAdapter() {
		super();
	}
    
	/**
	 * Forwards taps with no null check, so setItemActionClickListener must be called before rows
	 * are tapped.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				itemActionClickListener.onClick(v);
		}
	};
	/**
	 * Forwards details-button taps; setInfoActionClickListener must be called before they happen.
	 */
	protected View.OnClickListener infoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				infoActionClickListener.onClick(v);
		}
	};
	
	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T t = items.get(position);
		if(convertView==null){
			convertView = View.inflate(context, R.layout.fragment_film_cell, null);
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
        t = holder.t;
        // The poster parameters are chosen in order: the title hash, then the current cinema's id
        // with the film code, then the single-cinema id when Constants.SingleCinema is set. If
        // none applies, both codes stay "0".
        String image_hash = "", cinema_code = "0", film_code = "0";
        // The value is not trimmed, so a hash of only spaces is still sent as the hash.
        if (t.containsKey("HashTitoloFilm") && t.get("HashTitoloFilm") != null && !t.get("HashTitoloFilm").equals("")) {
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
        holder.image.setVisibility(View.VISIBLE);
        // The progress bar is hidden right away, and the image view loads the poster from the URL
        // by itself.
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
        // The running time gets a bold, localized label, so "120" shows as the bold label followed
        // by " 120".
        if (t.containsKey("Durata") && !t.get("Durata").equals(""))
        	holder.durata.setText(Html.fromHtml("<b>"+context.getString(R.string.Durata)+":</b> "+t.get("Durata")));
        else
        	holder.durata.setText("");
		return convertView;
	}
	
	/**
	 * Caches a row's views together with the item and position it shows; it is the tag of the row
	 * and of both buttons.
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
