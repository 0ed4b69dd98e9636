/*
 * Binds a list of saved cinemas, each a string map, to rows that show a formatted name, an
 * address, a city with its province and a map image. getView inflates a row only once and keeps
 * its views in a PointsHolder stored as the row's tag. On every call, including reuse, the holder
 * is given the current item and position. Row taps go to the item listener and taps on the remove
 * icon go to the info listener. Both listeners are set through CommonAdapter's setters and receive
 * the tapped view, whose tag is the holder.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import it.gardalio.moderno.R;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaPreferitiListAdapter<T extends HashMap<String, String>> extends CommonAdapter<T>{

	private Fragment fParent;
	
	/**
	 * Holds the holder of the row bound by the latest getView call; each call reassigns it before
	 * using it.
	 */
	private PointsHolder holder;
	
	public CinemaPreferitiListAdapter(Context context) {
		super(context);
	}
    public CinemaPreferitiListAdapter() {
		super();
	}
    
	/**
	 * Forwards row taps to the listener set with setItemActionClickListener, which must be set
	 * before any row is tapped.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				itemActionClickListener.onClick(v);
		}
	};
	/**
	 * Forwards taps on the remove icon to the listener set with setInfoActionClickListener; the
	 * view passed on is the icon, whose tag is the row's holder.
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
			convertView = View.inflate(context, R.layout.fragment_cinemapreferiti_cell, null);
	        holder = new PointsHolder();
	        holder.t = t;
            holder.position = position;
	        holder.image = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);
	        holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
	        holder.address = (TextView) convertView.findViewById(R.id.cell_address);
	        holder.citta = (TextView) convertView.findViewById(R.id.cell_citta);
	        holder.rempref = (ImageView) convertView.findViewById(R.id.cell_rempref);
	        convertView.setTag(holder);
	        convertView.setOnClickListener(onClickListener);
	        convertView.setClickable(true);
		} else {
			holder = (PointsHolder) convertView.getTag();
	        holder.t = t;
            holder.position = position;
		}
        // The icon is retagged on every call because the holder now describes this position, and
        // the listener reads the item from it.
        holder.rempref.setTag(holder);
        holder.rempref.setOnClickListener(infoClickListener);
        holder.rempref.setClickable(true);
        // Below, the name is lowercased, capitalized word by word and then "Uci " is restored, so
        // "UCI CINEMAS ROMA" becomes "uci cinemas roma", then "Uci Cinemas Roma", then "UCI
        // Cinemas Roma".
        t = holder.t;
        
        // A text whose key holds no non-empty value is cleared, so a recycled row shows no text of
        // the previous row.
        if (t.containsKey("cinema") && !t.get("cinema").equals(""))
        	holder.nome.setText(WordUtils.capitalize(t.get("cinema").toLowerCase()).replace("Uci ", "UCI "));
        else
        	holder.nome.setText("");
        if (t.containsKey("indirizzo") && !t.get("indirizzo").equals(""))
        	holder.address.setText(WordUtils.capitalize(t.get("indirizzo").toLowerCase()));
        else
        	holder.address.setText("");
        // City and province show only when both are non-empty; capitalize splits on whitespace, so
        // "ROMA" and "RM" become "Roma, Rm".
        if (t.containsKey("citta") && !t.get("citta").equals("") && t.containsKey("provincia") && !t.get("provincia").equals(""))
        	holder.citta.setText(WordUtils.capitalize(t.get("citta").toLowerCase() + ", " + t.get("provincia").toLowerCase()));
        else
        	holder.citta.setText("");
        
        if (!"".equals("")) {
	 		// mappa di default
        	try {
		 		String id_cinema = t.get("id_cinema");
	 			String cinemaMap = "";
	        	if (id_cinema != null && cinemaMap.contains(id_cinema)) {
	        		String[] cinemaMaps = cinemaMap.split("\\|");
	        		for (int i = 0; i < cinemaMaps.length; i++) {
	        			if (cinemaMaps[i].contains(id_cinema)) {
	        				holder.image.setImageResource(context.getResources().getIdentifier("drawable/" + cinemaMaps[i].replace(id_cinema + ":", ""), null, context.getPackageName()));
	        				holder.image.setBackground(null);
	        				break;
	        			}
	        		}
	        	}
        	} catch (Exception e) {}
	 	} else {
	 		// mappa dinamica
	 		String lat = t.get("latitudine").replace(",", ".");
			String lng = t.get("longitudine").replace(",", ".");
			// The request centres the static map on the cinema's coordinates and puts a red marker
			// there. Commas were turned into dots above, so a latitude stored as "45,43" is sent
			// as "45.43".
			String url = "https://maps.google.com/maps/api/staticmap?center="+lat+","+lng+"&size=195x142&zoom=15&maptype=roadmap&format=png&markers=color:red|"+lat+","+lng+"&sensor=false&key="+context.getString(R.string.maps_static_key);
	 		// The image view fetches the map from this URL and shows it.
	 		holder.image.setImageURI(url);
	 	}
		return convertView;
	}
	
	/**
	 * Caches a row's views together with the item and position the row currently shows; it is the
	 * tag of both the row and its remove icon.
	 */
	public class PointsHolder {
		public int position;
		public T t;
		
		public SimpleDraweeView image;
		public TextView nome;
		public TextView address;
		public TextView citta;
		public ImageView rempref;
	}
	
	public void setFParent(Fragment fParent) {
		this.fParent = fParent;
	}
	
}
