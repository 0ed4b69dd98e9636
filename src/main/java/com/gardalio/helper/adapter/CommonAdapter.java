/*
 * Serves as the base list adapter over string-valued maps: it holds the item list and the two
 * click listeners that subclasses use. Its own getView inflates a header row and attaches a holder
 * that records the item and position. setItem swaps in a new list and asks attached views to
 * redraw. getCount reports zero while no list is set, as after the no-argument constructor.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.gardalio.moderno.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonAdapter<T extends HashMap<String, String>> extends BaseAdapter{

	protected Context context;
	protected ArrayList<T> items;
	
	private int selectedBgColor;
	private int defaultBgColor;
	
	/**
	 * Starts with an empty list and reads both cell colours from resources, so the context must
	 * not be null.
	 */
	public CommonAdapter(Context context) {
		this.context = context;
		defaultBgColor = context.getResources().getColor(R.color.defaultBgCellColor);
		selectedBgColor = context.getResources().getColor(R.color.selectedBgCellColor);
		items = new ArrayList<T>();
	}
    /**
     * Leaves context and items null; getCount returns 0 until setItem supplies a list.
     */
    public CommonAdapter() {
		super();
	}
    
    public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}
	public Object getItem(int position) {
		return items.get(position);
	}
	/**
	 * The id is the position itself, so ids do not stay tied to an item across setItem calls.
	 */
	public long getItemId(int position) {
		return position;
	}
    
	/**
	 * Forwards row taps to itemActionClickListener, which must be set before a row is tapped.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			itemActionClickListener.onClick(v);
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T t = items.get(position);
		if(convertView==null){
			convertView = View.inflate(context, R.layout.fragment_film_header, null);
			// setMinimumHeight takes pixels, so 35 is not scaled for screen density.
			convertView.setMinimumHeight(35);
	        ViewHolder holder = new ViewHolder();
	        holder.t = t;
	        holder.position = position;
	        convertView.setTag(holder);
	        convertView.setOnClickListener(onClickListener);
	        convertView.setClickable(true);
		} else {
			// A reused row keeps its holder; only the item and position are updated, so a tap
			// reports the row's current item.
			ViewHolder holder = (ViewHolder) convertView.getTag();    
			holder.t = t;
			holder.position = position;
		}
		return convertView;
	}
	
	private class ViewHolder {
		public int position;
		public T t;
		public TextView title;
	}
	
	public void setItem(ArrayList<T> items) {
		// The list is kept by reference, not copied; notifyDataSetChanged makes attached list
		// views rebuild from it.
		this.items = items;
		notifyDataSetChanged();
	}
	
	
	/**
	 * Tap callback; the view it receives carries the row's holder as its tag.
	 */
	public interface OnItemActionClickListener {    
	    public void onClick(View holder);
	}
	
	protected OnItemActionClickListener itemActionClickListener;
	protected OnItemActionClickListener infoActionClickListener;
	
	public void setItemActionClickListener(OnItemActionClickListener itemActionClickListener) {
		this.itemActionClickListener = itemActionClickListener;
	}
	public void setInfoActionClickListener(OnItemActionClickListener infoActionClickListener) {
		this.infoActionClickListener = infoActionClickListener;
	}
	
}
