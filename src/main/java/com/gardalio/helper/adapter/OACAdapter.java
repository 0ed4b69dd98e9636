package com.gardalio.helper.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import it.gardalio.moderno.R;

import java.util.HashMap;

/**
 * The news feed: one row per RSS item from APIGetOAC (title, pubDate, author, and the enclosure's
 * image when the item has one). A row tap goes to the item listener, with the row's PointsHolder
 * as the tapped view's tag.
 */
public class OACAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {

	private Fragment fParent;

	private PointsHolder holder;

	public OACAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T t = items.get(position);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.fragment_oac_cell, null);
			holder = new PointsHolder();
			holder.image = (SimpleDraweeView) convertView.findViewById(R.id.cell_image);
			holder.titolo = (TextView) convertView.findViewById(R.id.cell_titolo);
			holder.data = (TextView) convertView.findViewById(R.id.cell_data);
			holder.autore = (TextView) convertView.findViewById(R.id.cell_autore);
			convertView.setTag(holder);
			// CommonAdapter's listener hands the row (whose tag is the holder) to the item listener.
			convertView.setOnClickListener(onClickListener);
			convertView.setClickable(true);
		} else {
			holder = (PointsHolder) convertView.getTag();
		}
		holder.t = t;
		holder.position = position;

		// Every text is set on every bind, so a recycled row never keeps another item's values.
		holder.titolo.setText(t.get("title") != null ? t.get("title") : "");
		// pubDate is shown exactly as the feed gives it, with no reformatting.
		holder.data.setText(t.get("pubDate") != null ? t.get("pubDate") : "");
		holder.autore.setText(t.get("author") != null ? t.get("author") : "");
		// The enclosure keys may be absent.
		String url = t.get("enclosure_url");
		// An empty URL counts as no image.
		if (url != null && !url.equals("")) {
			holder.image.setImageURI(url);
			holder.image.setVisibility(View.VISIBLE);
		} else {
			// The URI is cleared as well as hidden, so a recycled row never shows the previous
			// item's picture.
			holder.image.setImageURI((String) null);
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Row view holder. t and position are rebound on every bind, so a tap reports the item
	 * currently shown.
	 */
	public class PointsHolder {
		public int position;
		public T t;

		public SimpleDraweeView image;
		public TextView titolo;
		public TextView data;
		public TextView autore;
	}

	public void setFParent(Fragment fParent) {
		this.fParent = fParent;
	}

}
