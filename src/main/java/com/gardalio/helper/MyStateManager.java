/*
 * Plain getter and setter pairs hold the booking selections and login in memory only, so a later
 * screen reads what an earlier one stored, and all of it is lost with the process. Favourite
 * cinemas and the installation id instead live in the SharedPreferences file named by PREFS, so
 * they survive restarts. The other methods are stateless helpers for titles, cinema names,
 * hashing, barcode bitmaps and icon tints.
 */
package com.gardalio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import it.gardalio.moderno.R;

/**
 * The app's state, one per process (held by DataManager): the current tab container, the
 * cinema, film, show and seats being booked, the login, and the favourite cinemas.
 */
public class MyStateManager {

    /**
     * One private preferences file holds both the "preferiti" JSON and the "udid". Renaming it
     * loses both for existing installs.
     */
    private static final String PREFS = "MyStateManager";

    // Deep-link requests, set by MainActivity and cleared by the screen that shows them.
    public static boolean showCinema = false;
    public static String showCinemaId = "";
    public static boolean showFilm = false;
    public static boolean showSchedaFilm = false;
    public static String showFilmId = "";

    /**
     * All of these start null or 0. Setters keep the caller's object itself, not a copy, so later
     * edits to a stored map show through the getters.
     */
    private BaseContainerFragment curFragment = null;
    private HashMap<String, String> curCinema = null;
    private HashMap<String, String> curCinemaInfo = null;
    private HashMap<String, String> curFilm = null;
    private HashMap<String, String> curEvento = null;
    private HashMap<String, Object> curMap = null;
    private ArrayList<SeatMap> curPosti = null;
    private float curPrezzo = 0;
    private float curPrezzoPromo = 0;
    private HashMap<String, Object> promo = null;
    private String acquistaprenota = null;
    private Location coordCur = null;

    /**
     * Nothing here writes the login to preferences, so each new process starts logged out with
     * null credentials.
     */
    private boolean isLogged = false;
    private String username = null;
    private String password = null;

    public BaseContainerFragment getCurFragment() {
        return curFragment;
    }

    public void setCurFragment(BaseContainerFragment curFragment) {
        this.curFragment = curFragment;
    }

    public HashMap<String, String> getCurCinema() {
        return curCinema;
    }

    public void setCurCinema(HashMap<String, String> curCinema) {
        this.curCinema = curCinema;
    }

    public HashMap<String, String> getCurCinemaInfo() {
        return curCinemaInfo;
    }

    public void setCurCinemaInfo(HashMap<String, String> curCinemaInfo) {
        this.curCinemaInfo = curCinemaInfo;
    }

    public HashMap<String, String> getCurFilm() {
        return curFilm;
    }

    public void setCurFilm(HashMap<String, String> curFilm) {
        this.curFilm = curFilm;
    }

    public HashMap<String, String> getCurEvento() {
        return curEvento;
    }

    public void setCurEvento(HashMap<String, String> curEvento) {
        this.curEvento = curEvento;
    }

    public HashMap<String, Object> getCurMap() {
        return curMap;
    }

    public void setCurMap(HashMap<String, Object> curMap) {
        this.curMap = curMap;
    }

    public ArrayList<SeatMap> getCurPosti() {
        return curPosti;
    }

    public void setCurPosti(ArrayList<SeatMap> curPosti) {
        this.curPosti = curPosti;
    }

    public float getCurPrezzo() {
        return curPrezzo;
    }

    public void setCurPrezzo(float curPrezzo) {
        this.curPrezzo = curPrezzo;
    }

    public float getCurPrezzoPromo() {
        return curPrezzoPromo;
    }

    public void setCurPrezzoPromo(float curPrezzoPromo) {
        this.curPrezzoPromo = curPrezzoPromo;
    }

    public HashMap<String, Object> getPromo() {
        return promo;
    }

    public void setPromo(HashMap<String, Object> promo) {
        this.promo = promo;
    }

    public String getAcquistaprenota() {
        return acquistaprenota;
    }

    public void setAcquistaprenota(String acquistaprenota) {
        this.acquistaprenota = acquistaprenota;
    }

    /** The user's last known position; null when none is known. */
    public Location getCoordCur() {
        return coordCur;
    }

    public void setCoordCur(Location coordCur) {
        this.coordCur = coordCur;
    }

    public boolean getIsLogged() {
        return isLogged;
    }

    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    /** The login e-mail. */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // Favourite cinemas: the whole cinema maps, kept as JSON in SharedPreferences, matched by id_cinema.

    public ArrayList<HashMap<String, String>> getPreferiti(Context context) {
        // The stored JSON is read on every call into a new list, so editing the returned list
        // changes nothing stored. Only addPreferiti and delPreferiti write back. With no saved key
        // the list is empty.
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("preferiti", null);
        if (json == null) {
            return new ArrayList<HashMap<String, String>>();
        }
        // The anonymous TypeToken keeps the nested generic type that ArrayList.class alone would
        // lose to erasure.
        return new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, String>>>() { }.getType());
    }

    private void savePreferiti(Context context, ArrayList<HashMap<String, String>> preferiti) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next getPreferiti already sees the update.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("preferiti", new Gson().toJson(preferiti)).apply();
    }

    /**
     * Matching is by id_cinema alone and returns the first hit or -1. A stored entry without
     * id_cinema never matches.
     */
    private int indexOfPreferito(ArrayList<HashMap<String, String>> preferiti, HashMap<String, String> cinema) {
        for (int i = 0; i < preferiti.size(); i++) {
            String id = preferiti.get(i).get("id_cinema");
            if (id != null && id.equals(cinema.get("id_cinema"))) {
                return i;
            }
        }
        return -1;
    }

    public boolean isPreferito(Context context, HashMap<String, String> cinema) {
        return indexOfPreferito(getPreferiti(context), cinema) >= 0;
    }

    public void addPreferiti(Context context, HashMap<String, String> cinema) {
        ArrayList<HashMap<String, String>> preferiti = getPreferiti(context);
        // An entry is added only when no stored one has the same id_cinema, so repeat calls change
        // nothing. The map is saved as JSON as it is now, so later edits to it are not stored.
        if (indexOfPreferito(preferiti, cinema) < 0) {
            preferiti.add(cinema);
            savePreferiti(context, preferiti);
        }
    }

    public void delPreferiti(Context context, HashMap<String, String> cinema) {
        ArrayList<HashMap<String, String>> preferiti = getPreferiti(context);
        int i = indexOfPreferito(preferiti, cinema);
        // Only the first entry with that id is removed. An absent cinema leaves the stored JSON
        // untouched.
        if (i >= 0) {
            preferiti.remove(i);
            savePreferiti(context, preferiti);
        }
    }

    /** The title used for sorting and for the A–Z sections: leading quotes, signs and spaces dropped. */
    public static String fixFilmName(String titolo) {
        // Only the leading run of characters that are neither letters nor digits, in any script,
        // is removed. For example, "... e poi" becomes "e poi". A title made only of such
        // characters, like "!!!", strips to empty, so the original is returned.
        String fixed = titolo.replaceFirst("^[^\\p{L}\\p{N}]+", "");
        return fixed.isEmpty() ? titolo : fixed;
    }

    /** Cinema names of the UCI circuit: underscores as spaces, spaces collapsed, "UCI" kept upper-case. */
    public String normalizeUciCinemaName(String name) {
        // Underscores become spaces before trimming and collapsing, so "uci__Lido " becomes "uci
        // Lido" and then "UCI Lido". The case-blind prefix needs a space after it, so "Ucino" is
        // left as is.
        return name.replace("_", " ").trim().replaceAll("\\s+", " ").replaceFirst("(?i)^uci ", "UCI ");
    }

    /** The request token: the SHA-256 digest of its argument (UTF-8), in lower-case hex. */
    public String computeHash(String s) throws Exception {
        // The SHA-256 digest is always 32 bytes, which gives 64 hex characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x prints a byte as its unsigned value in two digits: 10 gives "0a" and -1 gives
            // "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // The bitmap uses the size of the matrix that is returned, not the requested width and
        // height.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The pixel array is row-major. With w = 200, module (x=3, y=2) goes to index
                // 2*200+3 = 403.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** A stable id of this installation, made once and kept in SharedPreferences. */
    public String GetUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String udid = prefs.getString("udid", null);
        // Only the first call creates and saves a random UUID. Later calls, in this or later
        // processes, return the saved value until the app's data is cleared.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    public Drawable setPrimaryDrawableColor(Context context, Drawable drawable) {
        return tint(drawable, ContextCompat.getColor(context, R.color.PrimaryTextColor));
    }

    /** Tints an action bar icon: dark on the light bar that Constants.ActionBarLight sets, else white. */
    public Drawable setActionBarDrawableColor(Context context, Drawable drawable) {
        return tint(drawable, ContextCompat.getColor(context,
                Constants.ActionBarLight ? R.color.WebticBlack : R.color.white_color));
    }

    private static Drawable tint(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the filter does not reach other drawables
        // loaded from the same resource. SRC_IN keeps the icon's shape and replaces its colour.
        Drawable d = drawable.mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }
}
