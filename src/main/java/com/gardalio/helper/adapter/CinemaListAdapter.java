/*
 * Binds a flat list of cinema records, as String maps, to fragment_cinema_cell rows, using the
 * items, context and listener fields inherited from CommonAdapter. getView reuses a PointsHolder
 * kept in each row's tag and fills the name, address and city/province in capitalised form. It
 * adds a distance in km when the fragment set through setFParent is a CinemaLocalizzaFragment, and
 * it loads a static map image of the record's coordinates. Row taps go through onClickListener to
 * itemActionClickListener.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.webtic2.CinemaLocalizzaFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import it.gardalio.moderno.R;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaListAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {

    public CinemaListAdapter() {
        super();
    }

    public CinemaListAdapter(Context context) {
        super(context);
    }

    /**
     * Caches a row's views together with the record and position it shows. The row's tag is this
     * holder, so a click callback gets the holder rather than the bare map.
     */
    public class PointsHolder {
        public T t;
        public int position;
        public SimpleDraweeView image;
        public TextView nome;
        public TextView address;
        public TextView citta;
        public TextView distance;
    }

    /**
     * Holds the holder of the row being bound and is overwritten on every getView call.
     */
    private PointsHolder holder;
    private Fragment fParent;

    /**
     * Shared by every row. It calls itemActionClickListener without a null check, so that listener
     * must be set before any row is tapped.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            itemActionClickListener.onClick(v);
        }
    };

    protected View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            infoActionClickListener.onClick(v);
        }
    };



    @SuppressLint({"DefaultLocale", "NewApi"})
    public View getView(int position, View convertView, ViewGroup parent) {

        T t = items.get(position);

        // Views are looked up once per new row; a recycled row only gets its record and position
        // updated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_cinema_cell, null);

            holder = new PointsHolder();
            holder.t = t;
            holder.position = position;
            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);
            holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
            holder.distance = (TextView) convertView.findViewById(R.id.cell_distance);
            holder.address = (TextView) convertView.findViewById(R.id.cell_address);
            holder.citta = (TextView) convertView.findViewById(R.id.cell_citta);

            convertView.setTag(holder);
            convertView.setOnClickListener(this.onClickListener);
            convertView.setClickable(true);
        } else {
            holder = (PointsHolder) convertView.getTag();
            // The holder is rebound before any text is set, so the row shows the record at this
            // position and not the one it was recycled from.
            holder.t = t;
            holder.position = position;
        }

        HashMap<String, String> item = holder.t;
        // Fields that fail their checks are cleared, so no text of a recycled row stays.
        if (item.containsKey("cinema") && !item.get("cinema").equals("")) {
            holder.nome.setText(WordUtils.capitalize(item.get("cinema").toLowerCase()).replace("Uci ", "UCI "));
        } else {
            holder.nome.setText("");
        }
        if (item.containsKey("indirizzo") && !item.get("indirizzo").equals("")) {
            holder.address.setText(WordUtils.capitalize(item.get("indirizzo").toLowerCase()));
        } else {
            holder.address.setText("");
        }
        if (item.containsKey("citta") && !item.get("citta").equals("") && item.containsKey("provincia") && !item.get("provincia").equals("")) {
            holder.citta.setText(WordUtils.capitalize(item.get("citta").toLowerCase() + ", " + item.get("provincia").toLowerCase()));
        } else {
            holder.citta.setText("");
        }

        // A record without latitudine or longitudine throws NullPointerException here. A decimal
        // comma becomes a point, e.g. "9,19" becomes "9.19".
        String latitude = item.get("latitudine").replace(",", ".");
        String longitude = item.get("longitudine").replace(",", ".");

        // The distance appears only under a CinemaLocalizzaFragment with a distance value, e.g.
        // "3.2" gives "(3.2 km)". Otherwise the distance text is left as it was.
        if (fParent!=null && fParent instanceof CinemaLocalizzaFragment && item.get("distance")!=null) {
            holder.distance.setText("(" + item.get("distance") + " km)");
        }

        if (!"".equals("")) {
            try {
                String sCodiceCinema = item.get("id_cinema");
                if (sCodiceCinema != null && "".contains(sCodiceCinema)) {
                    String sCinemaImageCode[] = "".split("\\|");
                    for (int i = 0; i < sCinemaImageCode.length; i++) {
                        if (sCinemaImageCode[i].contains(sCodiceCinema)) {
                            holder.image.setImageResource(context.getResources().getIdentifier("drawable/" + sCinemaImageCode[i].replace(sCodiceCinema + ":", ""), null, context.getPackageName()));
                            holder.image.setBackground(null);
                            break;
                        }
                    }
                }
            } catch (Exception e) {

            }
        } else {

            String sUrl = "https://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&size=195x142&zoom=15&maptype=roadmap&format=png&markers=color:red|" + latitude + "," + longitude + "&sensor=false&key=" + context.getString(R.string.maps_static_key);
            // Logs the full request URL only when Constants.DEBUG is on.
            if (Constants.DEBUG) Log.i("CinemaListAdapter", sUrl);

            // SimpleDraweeView loads the map image asynchronously; the size and zoom are fixed by
            // the URL.
            holder.image.setImageURI(sUrl);
        }

        return convertView;
    }

    /**
     * Must receive the hosting fragment for distances to show; null or any other fragment type
     * leaves the distance unwritten.
     */
    public void setFParent(Fragment f) {
        fParent = f;
    }

}
