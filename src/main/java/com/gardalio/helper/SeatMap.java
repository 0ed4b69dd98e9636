/*
 * Holds the data for one seat of a seat map. It keeps the seat record, status, sector, price list,
 * fare and ticket maps as parsed key/value data, plus a drawable, an on-screen rectangle and
 * left/right flags. Most members are plain getters and setters. The two with logic are setStatus,
 * which trims its input, and getPrezzo, which returns a filtered copy of the price list. price,
 * isBooking, idVend and idbiglietto are public and read or written directly.
 */
package com.gardalio.helper;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

public class SeatMap {
	
	private HashMap<String, String> posto = null;
	private String status = null; 
	private HashMap<String, Object> settore = null;
	private ArrayList< HashMap<String, String> > prezzo = null;
	private Boolean isDx = false;
	private Boolean isSx = false;
	private Drawable image = null;
    public float price = 0;
    public boolean isBooking = false;
    public int idVend = 0;
    public String idbiglietto = "0";
    private Rect rect = null;
    private HashMap<String, String> tariffa = null;
    private HashMap<String, Object> ticketo = null;

    public void setPosto(HashMap<String, String> posto) {
		this.posto = posto;
	}
	public HashMap<String, String> getPosto() {
		return posto;
	}
	public void setStatus(String status) {
		// Trimmed so the status can be compared with exact strings; a null argument throws
		// NullPointerException.
		this.status = status.trim();
	}
	public String getStatus() {
		return status;
	}
	public void setSettore(HashMap<String, Object> settore) {
		this.settore = settore;
	}
	public HashMap<String, Object> getSettore() {
		return settore;
	}
	public void setPrezzo(ArrayList< HashMap<String, String> > prezzo) {
		this.prezzo = prezzo;
	}
	public ArrayList< HashMap<String, String> > getPrezzo() {
        // Builds a new list on each call, so changes to it do not reach the stored list, though
        // the maps inside are the same objects. For example, entries with tipo A, SKIN and B give
        // a list with A and B. It throws if prezzo was never set or if an entry lacks "tipo".
        ArrayList< HashMap<String, String> > filteredPrezzo = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i<prezzo.size(); i++ ) {
            if (!prezzo.get(i).get("tipo").equals("SKIN")) {
                filteredPrezzo.add(prezzo.get(i));
            }
        }
        return filteredPrezzo;
	}
	public void setImage(Drawable image) {
		this.image = image;
	}
	public Drawable getImage() {
		return image;
	}
	public void setIsDx(Boolean isDx) {
		this.isDx = isDx;
	}
	public Boolean getIsDx() {
		return isDx;
	}
	public void setIsSx(Boolean isSx) {
		this.isSx = isSx;
	}
	public Boolean getIsSx() {
		return isSx;
	}
	public void setRect(Rect rect) {
		this.rect = rect;
	}
	public Rect getRect() {
		return rect;
	}
	public void setTariffa(HashMap<String, String> tariffa) {
		this.tariffa = tariffa;
	}

	public HashMap<String, String> getTariffa() {
		return tariffa;
	}
	public void setTicketo(HashMap<String, Object> ticketo) {
		this.ticketo = ticketo;
	}
	public HashMap<String, Object> getTicketo() {
		return ticketo;
	}
}
