/*
 * Holds compile-time settings for one cinema build: identifiers sent to the ticketing API,
 * basic-auth credentials, switches for features, logins and ads, display colours and a booking
 * seat limit. Other classes read these fields directly. For example, DataManager builds its
 * Authorization header from ApiAuthUser and ApiAuthPass, and CinemaContainerFragment picks its
 * root screen from SingleCinema.
 */
package com.gardalio.helper;

public final class Constants {

    // Cinema
    public static final String TrackId = "11";
    /**
     * When true, GADCustomMenoka writes its interstitial request parameter and HTML to the debug
     * log.
     */
    public static final Boolean DEBUG = Boolean.valueOf(false);
    /**
     * When true, the cinema tab opens straight on SchedaCinemaFragment instead of CinemaFragment.
     */
    public static final Boolean SingleCinema = Boolean.valueOf(true);
    public static final String IdGruppo = "0";
    public static final String IdGruppoAllTransactions = "0";
    /**
     * ApiAuthUser and ApiAuthPass are joined with a colon and Base64-encoded into the Basic header
     * that DataManager adds to every image request.
     */
    public static final String ApiAuthUser = "API_USER";
    public static final String ApiAuthPass = "API_PASSWORD";
    public static final String ApiAuthKey = "API_KEY";
    public static final String IdCinema = "3560";
    public static final String ApiAuthTokenid = "1";
    public static final String CinemaName = "CINEMA DEMO";
    public static final Boolean StartCinema = Boolean.valueOf(false);
    public static final Boolean HaveRegions = Boolean.valueOf(false);
    public static final Boolean HaveProvinces = Boolean.valueOf(false);
    public static final String RegistrationCanale = "226";
    public static final Boolean HavePassbook = Boolean.valueOf(false);
    // DISPLAY
    public static final String CinemaLogo = "";
    public static final String ActionBarColor = "#ffffff";
    public static final Boolean HaveBanner = Boolean.valueOf(true);
    public static final Boolean HaveInterstitial = Boolean.valueOf(true);
    public static final Boolean HaveHome = Boolean.valueOf(false);
    public static final Boolean HavePromo = Boolean.valueOf(false);
    public static final String kPromoUrl = "";
    public static final Boolean HaveTicketo = Boolean.valueOf(false);
    public static final Boolean HaveFBLogin = Boolean.valueOf(true);
    public static final Boolean HaveGoogleLogin = Boolean.valueOf(true);
    public static final Boolean Caligoo = Boolean.valueOf(false);
    public static final String CallCenter = "";

    // CUSTOMIZZAZIONI
    public static final Boolean ActionBarLight = Boolean.valueOf(true);
    public static final int kMaxBookedSeats = 8;

    // google analytics property id
    public static final String kAnalyticsId = "UA-XXXXXXXX-" + TrackId;

}
