/*
 * Feeds an ExpandableListView with cinemas grouped under header strings. Each header in
 * _listDataHeader keys a list of cinema records in _listDataChild, and getChild, getChildrenCount
 * and getGroup look values up through that pairing. Child rows show the name, address and
 * city/province in capitalised form plus a static map image, and they carry their record as the
 * view tag for the click callback. Group rows show the header and an arrow for the expanded state.
 * setItems swaps both collections and refreshes the list.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import it.gardalio.moderno.R;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaExpandableAdapter extends BaseExpandableListAdapter {
 
    private Context _context;
    private List<String> _listDataHeader;
    /**
     * Every header in _listDataHeader needs a key here; a missing key makes getChild and
     * getChildrenCount throw NullPointerException.
     */
    private HashMap<String, List<HashMap<String, String>>> _listDataChild;
    /**
     * Must be set through setItemActionClickListener before a row is tapped, because
     * onClickListener calls it without a null check.
     */
    protected OnItemActionClickListener itemActionClickListener;
 
    /**
     * One listener is shared by all child rows; the tapped view's tag holds that row's record, so
     * the callback reads the data from v.getTag().
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            itemActionClickListener.onClick(v);
        }
    };

    public interface OnItemActionClickListener {
        public void onClick(View v);
    }

    public CinemaExpandableAdapter(Context context, List<String> listDataHeader,
                                   HashMap<String, List<HashMap<String, String>>> listDataChild) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Returns null when either collection is unset; getChildView then leaves the row as it is.
        if (_listDataHeader!=null && _listDataChild!=null) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
        } else return null;
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position within the group, so the same id appears in every group.
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
 
        // Only a null convertView gets a freshly inflated fragment_cinema_cell; a recycled one
        // keeps its views, which are refilled below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_cinema_cell, null);
        }

        // Rows are recycled, so a field that fails its check below is cleared.
        HashMap<String, String> item = (HashMap<String, String>) getChild(groupPosition, childPosition);
        if (item!=null) {
            convertView.setTag(item);
            convertView.setOnClickListener(this.onClickListener);
            convertView.setClickable(true);

            SimpleDraweeView img = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);

            TextView nome = (TextView) convertView.findViewById(R.id.cell_nome);
            TextView address = (TextView) convertView.findViewById(R.id.cell_address);
            TextView citta = (TextView) convertView.findViewById(R.id.cell_citta);

            if (item.containsKey("cinema") && !item.get("cinema").equals("")) {
                // The name is lower-cased, each word is capitalised, and then the prefix is
                // restored: "UCI LUNA" becomes "Uci Luna" and then "UCI Luna".
                nome.setText(WordUtils.capitalize(item.get("cinema").toLowerCase()).replace("Uci ", "UCI "));
            } else {
                nome.setText("");
            }
            if (item.containsKey("indirizzo") && !item.get("indirizzo").equals("")) {
                address.setText(WordUtils.capitalize(item.get("indirizzo").toLowerCase()));
            } else {
                address.setText("");
            }
            if (item.containsKey("citta") && !item.get("citta").equals("") && item.containsKey("provincia") && !item.get("provincia").equals("")) {
                // City and province are joined before capitalising, so "MILANO" and "MI" give
                // "Milano, Mi". If either is missing or empty, the line is blank.
                citta.setText(WordUtils.capitalize(item.get("citta").toLowerCase() + ", " + item.get("provincia").toLowerCase()));
            } else {
                citta.setText("");
            }

            if (!"".equals("")) {
                try {
                    String sCodiceCinema = item.get("id_cinema");
                    if (sCodiceCinema != null && "".contains(sCodiceCinema)) {
                        String sCinemaImageCode[] = "".split("\\|");
                        for (int i = 0; i < sCinemaImageCode.length; i++) {
                            if (sCinemaImageCode[i].contains(sCodiceCinema)) {
                                img.setImageResource(_context.getResources().getIdentifier("drawable/" + sCinemaImageCode[i].replace(sCodiceCinema + ":", ""), null, _context.getPackageName()));
                                break;
                            }
                        }
                    }
                } catch (Exception e) {}
            } else {
                // Coordinates stored with a decimal comma, such as "45,46", become "45.46" for the
                // URL. A record without latitudine or longitudine throws NullPointerException
                // here.
                String latitude = item.get("latitudine").replace(",", ".");
                String longitude = item.get("longitudine").replace(",", ".");
                // The image is fetched by SimpleDraweeView from a Google Static Maps URL: a
                // 195x142 roadmap at zoom 15 with a red marker on the same point, using the
                // maps_static_key resource.
                img.setImageURI("https://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&size=195x142&zoom=15&maptype=roadmap&format=png&markers=color:red|" + latitude + "," + longitude + "&sensor=false&key=" + _context.getString(R.string.maps_static_key));
            }

        }
 
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns zero when either collection is unset, so headers can show without children.
        if (_listDataHeader!=null && _listDataChild!=null) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .size();
        } else return 0;
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        if (_listDataHeader!=null) {
            return this._listDataHeader.get(groupPosition);
        } else return null;
    }
 
    @Override
    public int getGroupCount() {
        // Returns zero groups until headers are supplied, which keeps the list empty before
        // setItems.
        if (_listDataHeader!=null) {
            return this._listDataHeader.size();
        } else return 0;
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // Group rows are recycled too, so the title and arrow are set on every call.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_storicoordini_group, null);
        }

        TextView cellText = (TextView) convertView.findViewById(R.id.cell_text);
        cellText.setText(headerTitle);

        ImageView cellArrow = (ImageView) convertView.findViewById(R.id.cell_arrow);
        // expandableimage_top is shown while the group is open and expandableimage_bottom while it
        // is closed.
        if (isExpanded) cellArrow.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_top));
        else cellArrow.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_bottom));

        return convertView;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report not selectable; taps reach the code through the click listener set on
        // each row view.
        return false;
    }

    public void setItems(List<String> listDataHeader, HashMap<String, List<HashMap<String, String>>> listDataChild) {
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
        // Both references are replaced together so headers and child lists stay paired, then
        // visible rows are redrawn.
        notifyDataSetChanged();
    }

    public void setItemActionClickListener(OnItemActionClickListener onItemActionClickListener) {
        itemActionClickListener = onItemActionClickListener;
    }

}
