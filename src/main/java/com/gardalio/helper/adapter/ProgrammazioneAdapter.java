package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.gardalio.moderno.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Showtimes grouped by day: one row per day, sections.get(i) holding the shows of
 * sectionDates.get(i). Each row shows its day in the section text and one clickable view per show
 * (start time and hall) in the item holder.
 */
public class ProgrammazioneAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private int rowLayout;
	private int sectionTextId;
	private int itemHolderId;
	/**
	 * Parallel lists matched by index: sections.get(i) holds the shows of sectionDates.get(i).
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> sections;
	private ArrayList<Date> sectionDates;
	private OnItemActionClickListener infoActionClickListener;

	/** Each show's view is an R.layout.fragment_orari_item (itemLayout, always 0, is not used). */
	public ProgrammazioneAdapter(Context context, LayoutInflater inflater, int rowLayout, int sectionTextId,
			int itemHolderId, int itemLayout, ArrayList<ArrayList<HashMap<String, String>>> sections,
			ArrayList<Date> sectionDates) {
		this.context = context;
		this.inflater = inflater;
		this.rowLayout = rowLayout;
		this.sectionTextId = sectionTextId;
		this.itemHolderId = itemHolderId;
		this.sections = sections;
		this.sectionDates = sectionDates;
	}

	/**
	 * The row count follows sections only. If sectionDates is shorter, the extra rows get an empty
	 * day text.
	 */
	public int getCount() {
		if (sections == null)
			return 0;
		return sections.size();
	}
	public Object getItem(int position) {
		return sections.get(position);
	}
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The show view's tag is its show map.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			// setInfoActionClickListener has to be called before any show can be tapped.
			infoActionClickListener.onClick(v, (HashMap<String, String>) v.getTag());
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(rowLayout, parent, false);

		// Day names follow the device's locale, e.g. "Lunedì 12 Maggio 2025".
		Date day = (sectionDates != null && position < sectionDates.size()) ? sectionDates.get(position) : null;
		TextView section = (TextView) convertView.findViewById(sectionTextId);
		// Without a date for the row, the section text is cleared instead of keeping a recycled
		// row's day.
		section.setText(day != null ? WordUtils.capitalize(new SimpleDateFormat("EEEE dd MMMM yyyy").format(day)) : "");

		// A recycled row still holds the previous day's shows, so the holder is always refilled.
		ViewGroup itemHolder = (ViewGroup) convertView.findViewById(itemHolderId);
		itemHolder.removeAllViews();
		for (HashMap<String, String> show : sections.get(position)) {
			// Inflated with the holder as parent so its layout params apply, but not attached.
			// addView below attaches it.
			View item = inflater.inflate(R.layout.fragment_orari_item, itemHolder, false);
			TextView ora = (TextView) item.findViewById(R.id.cell_ora);
			ora.setText(show.get("sOraInizio"));
			TextView sala = (TextView) item.findViewById(R.id.cell_sala);
			// "SALA 2" is shown as "Sala 2"; without a hall name the numeric iCodSala is used.
			String nomeSala = show.get("sala") != null && !show.get("sala").equals("") ? show.get("sala").replace("SALA ", "") : show.get("iCodSala");
			// The hall text is empty only when both sala and iCodSala are missing. For example,
			// iCodSala "3" gives "Sala 3".
			sala.setText(nomeSala != null ? context.getString(R.string.Sala) + " " + nomeSala : "");
			item.setTag(show);
			item.setOnClickListener(onClickListener);
			item.setClickable(true);
			itemHolder.addView(item);
		}
		return convertView;
	}

	public interface OnItemActionClickListener {
		public void onClick(View view, HashMap<String, String> item);
	}

	public void setInfoActionClickListener(OnItemActionClickListener infoActionClickListener) {
		this.infoActionClickListener = infoActionClickListener;
	}

}
