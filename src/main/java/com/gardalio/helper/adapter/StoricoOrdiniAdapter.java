/*
 * Backs an expandable list of past orders. A header list fixes the order of the groups, and each
 * header keys its child list in a map. Child lookups go through children(), which maps a group
 * position to its header and then to its list, and yields null when either collection is null, so
 * counts become zero. setItems swaps both collections and notifies the list. Child rows format
 * their date and amount through giorno and euro, which fall back to the raw text.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.gardalio.moderno.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Order history: groups are cinema names; each name keys its list of reservation maps from
 * APIGetAllTransactions (film "titolo", "data_evento" dd-MM-yyyy, "ora_evento" HH:mm, seats
 * "posti", amount "importo"). Null collections count as no groups.
 */
public class StoricoOrdiniAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Group positions index this list.
     */
    private List<String> _listDataHeader;
    /**
     * Keyed by the header text; a header with no entry counts as a group with no children.
     */
    private HashMap<String, List<HashMap<String, Object>>> _listDataChild;

    public StoricoOrdiniAdapter(Context context, List<String> listDataHeader,
                                HashMap<String, List<HashMap<String, Object>>> listDataChild) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
    }

    private List<HashMap<String, Object>> children(int groupPosition) {
        if (_listDataHeader == null || _listDataChild == null) return null;
        // Returns null for a header missing from the map. groupPosition must be below the header
        // count, or List.get throws.
        return _listDataChild.get(_listDataHeader.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        List<HashMap<String, Object>> children = children(groupPosition);
        // childPosition must be below the list's size, or List.get throws.
        return children != null ? children.get(childPosititon) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, which is why hasStableIds answers false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_storicoordini_cell, null);
        }

        HashMap<String, Object> item = (HashMap<String, Object>) getChild(groupPosition, childPosition);
        // item is null only when children() is null, and then getChildrenCount gives 0, so the
        // list asks for no child rows.
        if (item != null) {
            // Every text is set on every bind, so a recycled row never keeps another order's values.
            ((TextView) convertView.findViewById(R.id.cell_titolo)).setText(text(item.get("titolo")));
            ((TextView) convertView.findViewById(R.id.cell_data)).setText(giorno(text(item.get("data_evento"))) + " - " + text(item.get("ora_evento")));
            ((TextView) convertView.findViewById(R.id.cell_posti)).setText(_context.getString(R.string.CellPosti) + ": " + text(item.get("posti")));
            ((TextView) convertView.findViewById(R.id.cell_prezzo)).setText(_context.getString(R.string.PrezzoTotale) + ": " + euro(text(item.get("importo"))));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<HashMap<String, Object>> children = children(groupPosition);
        // Zero also covers a header that has no list in the map.
        return children != null ? children.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (_listDataHeader != null) {
            return this._listDataHeader.get(groupPosition);
        } else return null;
    }

    @Override
    public int getGroupCount() {
        if (_listDataHeader != null) {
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
        // Null when the header list is null; TextView shows null as empty text.
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_storicoordini_group, null);
        }

        TextView cellText = (TextView) convertView.findViewById(R.id.cell_text);
        cellText.setText(headerTitle);

        ImageView cellArrow = (ImageView) convertView.findViewById(R.id.cell_arrow);
        // Set on every bind from isExpanded, so a recycled group view shows the right arrow: the
        // top image when open, the bottom one when closed.
        if (isExpanded) cellArrow.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_top));
        else cellArrow.setImageDrawable(_context.getResources().getDrawable(R.drawable.expandableimage_bottom));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Positions are used as ids, and they shift when setItems replaces the data.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Orders have no detail screen.
        return false;
    }

    public void setItems(List<String> listDataHeader, HashMap<String, List<HashMap<String, Object>>> listDataChild) {
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
        // Makes the list query the counts again and rebind its visible rows; without it the list
        // would keep the old group count.
        notifyDataSetChanged();
    }

    private static String text(Object value) {
        // Values are Objects, so toString is used; null becomes "", which giorno and euro both
        // hand back unchanged because parsing "" fails.
        return value == null ? "" : value.toString();
    }

    /**
     * "25-12-2025" becomes e.g. "Giovedì 25 Dicembre 2025" (device locale); an unreadable date is
     * shown as it came.
     */
    private static String giorno(String data) {
        try {
            // Both formats use the default locale, for parsing and for day and month names.
            // SimpleDateFormat is lenient by default, so "32-01-2025" reads as 1 February 2025
            // instead of failing.
            return WordUtils.capitalize(new SimpleDateFormat("EEEE dd MMMM yyyy").format(new SimpleDateFormat("dd-MM-yyyy").parse(data)));
        } catch (ParseException e) {
            return data;
        }
    }

    /**
     * "17.5" becomes "17,50 €"; a value that is not a number is shown as it came.
     */
    private static String euro(String importo) {
        try {
            // "17,5" fails parseFloat and is returned as is. DecimalFormat writes the default
            // locale's separator, so replace turns a "." into ",", and does nothing where "," is
            // already used.
            return new DecimalFormat("0.00").format(Float.parseFloat(importo)).replace(".", ",") + " €";
        } catch (NumberFormatException e) {
            return importo;
        }
    }

}
