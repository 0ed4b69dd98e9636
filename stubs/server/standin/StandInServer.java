// Stand-in for the cinema's web services, for tests and the local start; not part of the app.
package standin;

import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One server answering every URL the app calls, routed by path only (paths do not collide across the hosts).
 * HTTPS on {@code standin.https.port} (443) with the PKCS12 keystore {@code standin.keystore} /
 * {@code standin.keystore.password} (none when no keystore is named), plain HTTP on {@code standin.http.port} (80),
 * both on {@code standin.bind} (127.0.0.1). Any Basic credentials, or none, are accepted. The state lives in memory,
 * seeded from {@code /standin/seed.txt} (classpath) or {@code stubs/server/standin/seed.txt}, show dates counted
 * from the day of loading. Replies follow the app's pull parsers: unprefixed elements, no whitespace between them,
 * no empty elements, list roots always closed.
 */
public final class StandInServer {
	private static final String NS = "http://ticketing.example/",
			POSTER = "https://mobile.cinema-tickets.example/mobile/HandlerLocandina.ashx";
	private static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("dd/MM/yyyy"),
			DASH = DateTimeFormatter.ofPattern("dd-MM-yyyy"), HM = DateTimeFormatter.ofPattern("HH:mm"),
			RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	/** The registration form's fields, kept under the same names but data_nascita / luogo_nascita (no "_"). */
	private static final String[] PROFILE = ("nome cognome data_nascita luogo_nascita sesso indirizzo ncivico cap citta "
			+ "provincia nazione cons_indmer cons_procom canale idcinema").split(" ");
	private static final byte[] PNG = placeholderPng();
	private static StandInServer instance;

	private final HttpServer http;
	private final HttpsServer https;
	private final long lockMillis = Long.getLong("standin.lock.seconds", 600) * 1000L;

	// The state; every access holds this object's lock. Records are maps keyed as the replies name their fields;
	// keys starting with "_" are never sent.
	private LocalDate today;
	private final Map<String, Map<String, String>> cinemas = new LinkedHashMap<>(), films = new LinkedHashMap<>(),
			shows = new LinkedHashMap<>(), cinecards = new HashMap<>(), users = new LinkedHashMap<>(), payments = new HashMap<>();
	private final Map<String, Hall> halls = new HashMap<>();
	private final List<Map<String, String>> cards = new ArrayList<>();
	private final Map<String, Map<String, Seat>> seats = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final Map<String, String> orderIds = new HashMap<>(), fbTokens = new HashMap<>(), googleTokens = new HashMap<>();
	private boolean paymentsAccepted;
	private int seq;

	static final class Hall { final Map<String, String> info; final List<Sector> sectors = new ArrayList<>(); Hall(Map<String, String> i) { info = i; } }
	static final class Sector { final Map<String, String> attrs; final List<Map<String, String>> fares = new ArrayList<>(), places = new ArrayList<>(); Sector(Map<String, String> a) { attrs = a; } }
	static final class Seat { String state = "free", session; long expires; void free() { state = "free"; session = null; } }
	static final class Order { String code, tipo, idtransaction, email, show; final LocalDateTime created = LocalDateTime.now(); final List<Map<String, String>> tickets = new ArrayList<>(); }
	static final class Req { String path, body = "", auth, soapAction; final Map<String, String> p = new HashMap<>(); }
	static final class Reply {
		final int status; final String type; final byte[] body; String challenge;
		Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
	}

	interface Answer { Reply answer(Req r) throws Exception; }

	/** Starts the server once per JVM and returns it; later calls return the same instance. */
	public static synchronized StandInServer start() {
		if (instance == null) {
			try {
				instance = new StandInServer();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start: " + e, e);
			}
		}
		return instance;
	}

	/** The running server (started on first use). */
	public static StandInServer get() { return start(); }

	/** Runs the server until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		StandInServer s = start();
		System.out.println("stand-in server: http " + s.httpPort() + ", https " + s.httpsPort());
		Thread.currentThread().join();
	}

	private StandInServer() throws Exception {
		load();
		InetAddress bind = InetAddress.getByName(System.getProperty("standin.bind", "127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress(bind, Integer.getInteger("standin.http.port", 80)), 50);
		String ks = System.getProperty("standin.keystore");
		if (ks == null || ks.isEmpty()) https = null;
		else {
			char[] pw = System.getProperty("standin.keystore.password", "").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(bind, Integer.getInteger("standin.https.port", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		serve("/mobile/WSC_Iphone.asmx", this::asmx);
		serve("/iphone/WSC_Iphone.asmx", this::asmx);
		serve("/iphone/WSC_Payment_SSB.asmx", this::payment);
		serve("/wtjsonservices.ashx", this::wtjson);
		serve("/mobile/HandlerLocandina.ashx", r -> new Reply(200, "image/png", PNG));
		// Unlike the static map service this path imitates, which draws a map from the request's
		// centre, zoom, size and markers, this stub ignores the query and answers every request
		// with the same plain placeholder PNG.
		serve("/maps/api/staticmap", r -> new Reply(200, "image/png", PNG));
		serve("/mobileadv/index", this::adv);
		serve("/feed/", this::rss);
		serve("/film/", this::filmPage);
		serve("/v3.1/", this::trailer);
		serve("/angwt/", r -> html("<h1>Informativa sulla privacy</h1><p>I dati forniti con la registrazione servono "
				+ "solo a gestire prenotazioni e acquisti e, con il consenso, a inviare comunicazioni del cinema. Se ne "
				+ "possono chiedere in ogni momento la modifica o la cancellazione.</p>"));
		// Threads made by a daemon thread are daemons, so a JVM running the server can still end.
		ThreadFactory daemons = r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		};
		Thread starter = new Thread(() -> {
			for (HttpServer s : https == null ? List.of(http) : List.of(http, https)) {
				s.setExecutor(Executors.newCachedThreadPool(daemons));
				s.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		starter.join();
	}

	/** Adds a route (a path prefix) to both servers, e.g. for another SDK's stand-ins. */
	public void route(String path, HttpHandler h) {
		http.createContext(path, h);
		if (https != null) https.createContext(path, h);
	}

	private void serve(String path, Answer a) { route(path, ex -> serve(ex, a)); }

	public HttpServer httpServer() { return http; }
	public HttpsServer httpsServer() { return https; }
	public int httpPort() { return http.getAddress().getPort(); }
	public int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }

	/** Card payments are refused (UNPAID) until a test accepts them. */
	public synchronized void setPaymentsAccepted(boolean accepted) { paymentsAccepted = accepted; }

	/** Lets {@code _FacebookLogin} accept this token for the existing user with this e-mail. */
	public synchronized void registerFacebookToken(String token, String email) { fbTokens.put(token, email); }

	/** Lets {@code _GoogleLogin} accept this token for the existing user with this e-mail. */
	public synchronized void registerGoogleToken(String token, String email) { googleTokens.put(token, email); }

	/** Puts all state back to the seed; tokens are forgotten and payments refused again. */
	public synchronized void reset() { load(); }

	/** "free", "locked", "reserved" or "sold"; null for an unknown show or seat. */
	public synchronized String seatState(String idEvento, String idPosto) {
		Map<String, String> show = shows.get(idEvento);
		return show == null || sectorOf(show, idPosto) == null ? null : seat(idEvento, idPosto).state;
	}

	/** A copy of the stored user (keys as {@code _getDatiIscrizione} sends them, plus _active, _disabled), or null. */
	public synchronized Map<String, String> user(String email) {
		Map<String, String> u = users.get(key(email));
		return u == null ? null : new LinkedHashMap<>(u);
	}

	/** Changes one value of a stored cinema or film (keys as the replies send them), as an edit on the server would. */
	public synchronized void edit(String kind, String id, String key, String value) {
		(kind.equals("cinema") ? cinemas : films).get(id).put(key, value);
	}

	private synchronized void load() {
		for (Map<?, ?> m : List.of(cinemas, films, shows, cinecards, users, payments, halls, seats, orderIds, fbTokens, googleTokens))
			m.clear();
		cards.clear();
		orders.clear();
		paymentsAccepted = false;
		seq = 0;
		today = LocalDate.now();
		List<Map<String, String>> showList = new ArrayList<>();
		for (String line : seedLines()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			Map<String, String> m = new LinkedHashMap<>();
			for (String kv : line.substring(line.indexOf(' ') + 1).split("\\|"))
				m.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
			Hall h = halls.get(m.get("_hall"));
			switch (line.substring(0, line.indexOf(' '))) {
				case "cinema": m.put("cinema", m.get("nome")); cinemas.put(m.get("id_cinema"), m); break;
				case "film":
					m.put("InizioProgrammazione", day(m.get("_inizio")).format(DASH) + " 00:00");
					m.put("FineProgrammazione", day(m.get("_fine")).format(DASH) + " 23:59");
					films.put(m.get("iCodFilm"), m);
					break;
				case "hall": halls.put(m.get("_id"), new Hall(m)); break;
				case "sector": { // seats row by row, then column
					Sector s = new Sector(m);
					String[] rows = m.get("_rows").split("-"), cols = m.get("_cols").split("-");
					for (int f = Integer.parseInt(rows[0]); f <= Integer.parseInt(rows[1]); f++)
						for (int c = Integer.parseInt(cols[0]); c <= Integer.parseInt(cols[1]); c++)
							s.places.add(m("idposto", (char) ('A' + f - 1) + "" + c, "fila", "" + f, "colonna", "" + c, "tipologia", "NORMALE"));
					h.sectors.add(s);
					break;
				}
				case "fare": for (Sector s : h.sectors) if (s.attrs.get("nome").equals(m.get("_sector"))) s.fares.add(m); break;
				case "seat":
					for (Sector s : h.sectors) {
						Map<String, String> p = find(s.places, "idposto", m.get("idposto"));
						if (p != null) p.putAll(m);
					}
					break;
				case "show": {
					Map<String, String> f = films.get(m.get("_film"));
					LocalDate d = day(m.get("_day"));
					m.put("_date", d.toString());
					for (String k : List.of("iCodFilm", "TitoloFilm", "HashTitoloFilm", "Durata")) m.put(k, f.get(k));
					m.put("sDataSolare", d.format(SLASH));
					m.put("sala", h.info.get("sala"));
					m.put("iCodSala", h.info.get("_id"));
					m.put("id_cinema", m.get("_cinema"));
					m.put("cinema", cinemas.get(m.get("_cinema")).get("nome"));
					showList.add(m);
					break;
				}
				case "card": cards.add(m); break;
				case "cinecard": cinecards.put(m.get("_number"), m); break;
				case "user": users.put(key(m.get("email")), m); break;
				default: throw new IllegalArgumentException("stand-in seed: unknown record: " + line);
			}
		}
		showList.sort(Comparator.comparing(s -> s.get("_date") + s.get("sOraInizio")));
		for (Map<String, String> s : showList) shows.put(s.get("iCodEvento"), s);
	}

	private static String[] seedLines() {
		InputStream res = StandInServer.class.getResourceAsStream("/standin/seed.txt");
		try (InputStream in = res != null ? res : new FileInputStream(System.getProperty("standin.seed", "stubs/server/standin/seed.txt"))) {
			return new String(in.readAllBytes(), UTF_8).split("\r?\n");
		} catch (IOException e) {
			throw new IllegalStateException("stand-in seed not found: " + e, e);
		}
	}

	private LocalDate day(String offset) { return today.plusDays(Integer.parseInt(offset.replace("+", ""))); }

	private void serve(HttpExchange ex, Answer a) throws IOException {
		Reply rep;
		try {
			Req r = new Req();
			r.path = ex.getRequestURI().getPath();
			r.auth = ex.getRequestHeaders().getFirst("Authorization");
			r.soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
			if (ex.getRequestURI().getRawQuery() != null) params(ex.getRequestURI().getRawQuery(), null, true, r.p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
				Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(ct);
				params(new String(body, ISO_8859_1), m.find() ? Charset.forName(m.group(1)) : null, true, r.p);
			} else r.body = new String(body, UTF_8);
			rep = a.answer(r);
		} catch (Exception e) {
			e.printStackTrace();
			rep = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
		}
		if (Boolean.getBoolean("standin.log"))
			System.err.println("stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + rep.status);
		if (rep.challenge != null) ex.getResponseHeaders().set("WWW-Authenticate", rep.challenge);
		ex.getResponseHeaders().set("Content-Type", rep.type);
		ex.sendResponseHeaders(rep.status, rep.body.length == 0 ? -1 : rep.body.length);
		if (rep.body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(rep.body); }
		ex.close();
	}

	/** Query strings and form bodies are URL-encoded ('+' is a space), forms in the charset they state (Apache's
	 *  forms say ISO-8859-1; OkHttp's say none and are UTF-8). */
	private static void params(String s, Charset cs, boolean form, Map<String, String> out) {
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (!kv.isEmpty()) out.put(decode(eq < 0 ? kv : kv.substring(0, eq), cs, form), eq < 0 ? "" : decode(kv.substring(eq + 1), cs, form));
		}
	}

	private static String decode(String s, Charset cs, boolean plus) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+' && plus) o.write(' ');
			else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else o.writeBytes(String.valueOf(c).getBytes(UTF_8));
		}
		return new String(o.toByteArray(), cs != null ? cs : UTF_8);
	}

	private static Reply xml(Object x) { return new Reply(200, "text/xml; charset=utf-8", x.toString().getBytes(UTF_8)); }

	private static Reply html(String body) {
		return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name="
				+ "\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>").getBytes(UTF_8));
	}

	private static Reply notFound(Req r) { return new Reply(404, "text/plain; charset=utf-8", ("no stand-in for " + r.path).getBytes(UTF_8)); }

	private Reply asmx(Req r) {
		String op = r.path.substring(r.path.lastIndexOf('/') + 1);
		Map<String, String> p = r.p;
		if (op.equalsIgnoreCase("WSC_Iphone.asmx")) return soap(r);
		if (op.equals("_GoogleLogin") && r.auth == null) { // the app sends its credentials only when challenged
			Reply rep = new Reply(401, "text/plain; charset=utf-8", "credentials required".getBytes(UTF_8));
			rep.challenge = "Basic realm=\"WSC_Iphone\"";
			return rep;
		}
		synchronized (this) {
			switch (op) {
				case "_checkLogin": return xml(scalar("int", checkLogin(p.get("email"), p.get("pwd"))));
				case "_disableLogin": {
					boolean ok = checkLogin(p.get("email"), p.get("pwd")).matches("1|10");
					if (ok) users.get(key(p.get("email"))).put("_disabled", "1");
					return xml(scalar("int", ok ? "1" : "0"));
				}
				case "_FacebookLogin": return xml(social("FacebookLoginResponse", fbTokens.get(p.get("accessToken"))));
				case "_GoogleLogin": return xml(social("GoogleLoginResponse", googleTokens.get(p.get("accessToken"))));
				case "_getDatiIscrizione": { // an empty UserData when the e-mail and password do not match
					X x = new X().o("UserData");
					if (checkLogin(p.get("email"), p.get("pwd")).matches("1|10"))
						for (Map.Entry<String, String> e : users.get(key(p.get("email"))).entrySet())
							if (!e.getKey().startsWith("_")) // every field, an empty one as an empty element
								x.o(e.getKey()).raw(esc(e.getValue())).c(e.getKey());
					return xml(x.c("UserData"));
				}
				case "_setIscrizione": return xml(scalar("int", register(p, false)));
				case "_updateIscrizione": return xml(scalar("int", register(p, true)));
				case "_getCinemasFromGroup": return xml(list("cinemaRegionList", "cinemas", cinemas.values()));
				case "_getCinemasFromCoordinateAndFilm": {
					List<Map<String, String>> out = new ArrayList<>();
					Map<String, String> f = film(p.get("hash_titolo"));
					for (Map<String, String> c : cinemas.values()) if (filmsAt(c.get("id_cinema")).contains(f)) out.add(c);
					return xml(list("cinemasDistanceList", "cinemas", out));
				}
				case "_getInfoCinema": return xml(new X().rec("InfoCinema", cinemas.getOrDefault(p.get("idcinema"), Map.of())));
				case "_getFilmsFG": case "_getFilms": return xml(list("filmList", "Films", filmsAt(p.get("id_cinema"))));
				case "_getAllFilmsFromGroupOrCinemaAndDate": return xml(list("filmList", "Films", filmsAt(p.get("idcinema"))));
				case "_getInfoFilmFromHash": case "_getInfoFilm": {
					Map<String, String> f = film(op.equals("_getInfoFilm") ? p.get("idfilm") : p.get("hash_titolo"));
					return xml(new X().rec("evento", f == null ? Map.of() : f));
				}
				case "_getProgrammazioneFromFilm": case "_getProgrammazione": {
					Map<String, String> f = film(op.equals("_getProgrammazione") ? p.get("id_film") : p.get("hash_titolo"));
					List<Map<String, String>> out = new ArrayList<>();
					for (Map<String, String> s : shows.values())
						if (f != null && s.get("iCodFilm").equals(f.get("iCodFilm")) && atCinema(s, p.get("id_cinema"))) out.add(s);
					return xml(list("programmazioneList", "film", out));
				}
				case "_getMappaPerformanceIPH": case "_getMappaPerformanceIPHST": return xml(seatMap(p.get("icodevento")));
				case "setBloccoPostiIPH": return xml(scalar("short", lock(p)));
				case "setSbloccoPostiIPH": { // frees only what this session holds
					Map<String, String> show = shows.get(p.get("iCodEvento"));
					for (String id : p.getOrDefault("listaPosti", "").split(";")) {
						if (show == null || sectorOf(show, id.trim()) == null) continue;
						Seat s = seat(p.get("iCodEvento"), id.trim());
						if (s.state.equals("locked") && s.session.equals(p.get("sSessionId"))) s.free();
					}
					return xml(scalar("short", "0"));
				}
				case "_setReservationTRMTrackId": return xml(book(p, false));
				case "_setCardReservationTrackId": return xml(book(p, true));
				case "setLiberaPrenotazione": return xml(cancel(p));
				case "_getAllTransactionFromEmail": return xml(bookings(p.get("idcinema"), p.get("email")));
				case "_getAllTransactionFromWebDbByEmail": return xml(history(p.get("email")));
				case "_getTransactionInfo": return xml(transaction(p.get("idtransaction")));
				case "setAcquistoPostiIPHTrackId": // the form twin of the SOAP purchase, seats as elencoPosti
					return xml(new X().o("EsitoTransazione").add(purchaseLeaves(purchase(p, elenco(p.get("elencoPosti"))))).c("EsitoTransazione"));
				default: return notFound(r);
			}
		}
	}

	/** "1" logged in, "0" unknown e-mail or wrong password, "10" not activated yet, "-1" account disabled. */
	private String checkLogin(String email, String pwd) {
		Map<String, String> u = users.get(key(email));
		if (u == null || pwd == null || !pwd.equals(u.get("password"))) return "0";
		if ("1".equals(u.get("_disabled"))) return "-1";
		return "1".equals(u.get("_active")) ? "1" : "10";
	}

	/** _setIscrizione: "0" created (to be activated by the e-mail call), "1" already registered, "10" registered but
	 *  not activated, "-1" no e-mail or password. _updateIscrizione: "1" saved, "0" unknown or disabled user. */
	private String register(Map<String, String> p, boolean update) {
		String k = key(p.get("email"));
		if (k.isEmpty() || blank(p.get("pwd"))) return update ? "0" : "-1";
		Map<String, String> u = users.get(k);
		boolean live = u != null && !"1".equals(u.get("_disabled"));
		if (update != live) return update ? "0" : "1".equals(u.get("_active")) ? "1" : "10";
		if (!update) u = m("email", p.get("email").trim());
		for (String f : PROFILE) if (p.containsKey(f)) u.put(f.replace("_nascita", "nascita"), p.get(f).trim());
		String d = u.getOrDefault("datanascita", ""); // sent dd-MM-yyyy, read back yyyyMMdd
		if (d.matches("\\d{2}-\\d{2}-\\d{4}")) u.put("datanascita", d.substring(6) + d.substring(3, 5) + d.substring(0, 2));
		u.put("password", p.get("pwd").trim());
		if (update) return "1";
		u.put("_active", "0");
		u.put("_disabled", "0");
		users.put(k, u);
		return "0";
	}

	/** stato 1 plus the user's profile (e-mail and password included), or stato 0 and a messaggio. */
	private X social(String root, String email) {
		X x = new X().o(root);
		Map<String, String> u = email == null ? null : users.get(key(email));
		if (u == null || "1".equals(u.get("_disabled"))) return x.l("stato", "0").l("messaggio", "Accesso non riuscito: utente non riconosciuto").c(root);
		u.put("_active", "1");
		return x.l("stato", "1").rec(null, u).c(root);
	}

	private Map<String, String> film(String id) {
		for (Map<String, String> f : films.values())
			if (id != null && (id.equals(f.get("iCodFilm")) || id.equals(f.get("HashTitoloFilm")) || id.equals(f.get("permalink")))) return f;
		return null;
	}

	private static boolean atCinema(Map<String, String> show, String idcinema) {
		return blank(idcinema) || idcinema.matches("0|null") || idcinema.equals(show.get("id_cinema"));
	}

	/** The films with shows at that cinema (all cinemas for "0"). */
	private List<Map<String, String>> filmsAt(String idcinema) {
		Set<String> ids = new HashSet<>();
		for (Map<String, String> s : shows.values()) if (atCinema(s, idcinema)) ids.add(s.get("iCodFilm"));
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> f : films.values()) if (ids.contains(f.get("iCodFilm"))) out.add(f);
		return out;
	}

	private boolean inPeriod(Map<String, String> f) {
		return !day(f.get("_inizio")).isAfter(today) && !day(f.get("_fine")).isBefore(today);
	}

	/** The hall extents come before the first sector (the parser keeps them as other.values); anything not free
	 *  is status 1. */
	private X seatMap(String showId) {
		Map<String, String> show = shows.get(showId);
		X x = new X().o("SalaEvento");
		if (show != null) {
			Hall h = halls.get(show.get("_hall"));
			x.l("idevento", showId).l("ticketo_idcinema", show.get("id_cinema")).l("skin_idfilm", show.get("iCodFilm"))
					.l("sala", h.info.get("sala")).l("min_colonna", "1").l("max_colonna", h.info.get("max_colonna"))
					.l("min_fila", "1").l("max_fila", h.info.get("max_fila"))
					.o("skin_filmtype").l("codice_proprieta", "2D").c("skin_filmtype");
			for (Sector s : h.sectors) {
				x.attrs("settore", s.attrs, false).o("prezzi");
				for (Map<String, String> f : s.fares) x.attrs("prezzo", f, true);
				x.c("prezzi").o("posti");
				for (Map<String, String> pl : s.places) {
					Map<String, String> a = new LinkedHashMap<>(pl);
					a.put("status", seat(showId, pl.get("idposto")).state.equals("free") ? "0" : "1");
					x.attrs("posto", a, true);
				}
				x.c("posti").c("settore");
			}
		}
		return x.c("SalaEvento");
	}

	/** A seat's state; a lock past its time is free again. */
	private Seat seat(String show, String idposto) {
		Seat s = seats.computeIfAbsent(show, k -> new HashMap<>()).computeIfAbsent(idposto, k -> new Seat());
		if (s.state.equals("locked") && s.expires < System.currentTimeMillis()) s.free();
		return s;
	}

	private Sector sectorOf(Map<String, String> show, String idposto) {
		for (Sector s : halls.get(show.get("_hall")).sectors) if (find(s.places, "idposto", idposto) != null) return s;
		return null;
	}

	private boolean allowed(Map<String, String> show, String flag, String cinemaFlag) {
		return "1".equals(show.get(flag)) && "true".equals(cinemas.get(show.get("id_cinema")).get(cinemaFlag));
	}

	private static boolean sellable(Map<String, String> place) { return !place.get("tipologia").matches("RISERVATO|NON VENDIBILE"); }

	/** "0" locked (again, for the same session); "1" a seat is taken or locked by another session; "2" unknown show
	 *  or seat, a seat not for sale, or no card sales for this show. */
	private String lock(Map<String, String> p) {
		Map<String, String> show = shows.get(p.get("iCodEvento"));
		String sess = p.get("sSessionId");
		if (show == null || blank(sess) || blank(p.get("listaPosti")) || !allowed(show, "CreditCardEnabled", "acquisti")) return "2";
		List<Seat> held = new ArrayList<>();
		for (String id : p.get("listaPosti").split(";")) {
			Sector s = sectorOf(show, id.trim());
			if (s == null || !sellable(find(s.places, "idposto", id.trim()))) return "2";
			Seat st = seat(show.get("iCodEvento"), id.trim());
			if (!st.state.equals("free") && !(st.state.equals("locked") && sess.equals(st.session))) return "1";
			held.add(st);
		}
		for (Seat st : held) {
			st.state = "locked";
			st.session = sess;
			st.expires = System.currentTimeMillis() + lockMillis;
		}
		return "0";
	}

	/** "A1[3];A2[0]" as [idposto, idbiglietto] pairs. */
	private static List<String[]> elenco(String s) {
		List<String[]> out = new ArrayList<>();
		Matcher m = Pattern.compile("([^;\\[\\]]+)\\[([^\\]]*)\\]").matcher(s == null ? "" : s);
		while (m.find()) out.add(new String[] {m.group(1).trim(), m.group(2).trim()});
		return out;
	}

	/** Null when every seat can be had: free (no session) or locked by that session, with a fare of its sector. */
	private String checkSeats(Map<String, String> show, List<String[]> list, boolean fares, boolean noVip, String session) {
		if (list.isEmpty()) return "Nessun posto indicato";
		for (String[] s : list) {
			Sector sec = sectorOf(show, s[0]);
			if (sec == null) return "Il posto " + s[0] + " non esiste";
			if (!sellable(find(sec.places, "idposto", s[0]))) return "Il posto " + s[0] + " non è in vendita";
			if (noVip && sec.attrs.get("nome").contains("VIP")) return "I posti VIP non si possono avere con la Cinecard";
			if (fares && find(sec.fares, "idbiglietto", s[1]) == null) return "Tariffa non valida per il posto " + s[0];
			Seat st = seat(show.get("iCodEvento"), s[0]);
			if (session == null && !st.state.equals("free")) return "Il posto " + s[0] + " non è più disponibile";
			if (session != null && !(st.state.equals("locked") && session.equals(st.session)))
				return "Il posto " + s[0] + " non è bloccato per questo acquisto";
		}
		return null;
	}

	private Order sell(String tipo, String email, Map<String, String> show, List<String[]> list, String idtransaction, String state) {
		Order o = new Order();
		o.tipo = tipo; o.email = email; o.show = show.get("iCodEvento"); o.idtransaction = idtransaction; o.code = nextId(show.get("id_cinema"));
		for (String[] s : list) {
			Sector sec = sectorOf(show, s[0]);
			Map<String, String> pl = find(sec.places, "idposto", s[0]), fare = find(sec.fares, "idbiglietto", s[1]);
			o.tickets.add(m("IdPosto", s[0], "Settore", sec.attrs.get("nome"), "Biglietto", fare == null ? tipo : fare.get("biglietto"),
					"idbiglietto", fare == null ? "0" : s[1], "Prezzo", fare == null ? "0.00" : fare.get("prezzo"),
					"Supplemento", fare == null ? "0.00" : fare.get("supplemento"), "_fila", "" + (char) ('A' + Integer.parseInt(pl.get("fila")) - 1),
					"_posto", pl.get("colonna"), "_progressivo", nextId("")));
			Seat st = seat(o.show, s[0]);
			st.free();
			st.state = state;
		}
		orders.add(o);
		return o;
	}

	/** Reservation (pay at the box office) or Cinecard purchase: results/status OK or KO, with a message. */
	private X book(Map<String, String> p, boolean card) {
		Map<String, String> show = shows.get(p.get("iCodEvento")), u = users.get(key(p.get("udid"))), cc = null;
		List<String[]> list = elenco(p.get("elencoPosti"));
		String err = null;
		if (show == null) err = "Spettacolo non trovato";
		else if (u == null || "1".equals(u.get("_disabled"))) err = "Utente non riconosciuto";
		else if (!allowed(show, card ? "CinecardEnabled" : "PrenEnabled", card ? "cinecard" : "prenotazioni"))
			err = card ? "Acquisto con Cinecard non disponibile per questo spettacolo" : "Prenotazione non disponibile per questo spettacolo";
		else if (card) {
			cc = cinecards.get(p.getOrDefault("sCardNumber", "").trim());
			if (cc == null) err = "Cinecard non valida";
			else if (!cc.get("_pin").equals(p.getOrDefault("sPin", "").trim())) err = "PIN della Cinecard errato";
			else if (Integer.parseInt(cc.get("_ingressi")) < list.size()) err = "Ingressi Cinecard insufficienti: ne restano " + cc.get("_ingressi");
		}
		if (err == null) err = checkSeats(show, list, !card, card, null);
		X x = new X().o("results");
		if (err != null) return x.l("status", "KO").l("message", err).c("results");
		Order o = sell(card ? "CINECARD" : "PRENOTAZIONE", u.get("email"), show, list, card ? nextId("7") : "0", card ? "sold" : "reserved");
		String msg = "Prenotazione confermata. Codice di ritiro " + o.code + ": ritira i biglietti alla cassa entro 30 minuti dall'inizio.";
		if (card) {
			cc.put("_ingressi", "" + (Integer.parseInt(cc.get("_ingressi")) - list.size()));
			msg = "Acquisto con Cinecard confermato. Codice di ritiro " + o.code + ". Ingressi residui: " + cc.get("_ingressi") + ".";
		}
		return x.l("status", "OK").l("message", msg).l("codice_ritiro", o.code).l("idtransaction", o.idtransaction).c("results");
	}

	/** One seat of a reservation of that user: frees it and drops the row (the booking when it was the last one). */
	private X cancel(Map<String, String> p) {
		String show = p.get("idPerformance"), id = p.getOrDefault("aiProgPosti", "").trim(), msg = "Prenotazione non trovata";
		for (Iterator<Order> it = orders.iterator(); it.hasNext(); ) {
			Order o = it.next();
			Map<String, String> t = find(o.tickets, "IdPosto", id);
			if (t != null && o.tipo.equals("PRENOTAZIONE") && o.show.equals(show) && o.email.equalsIgnoreCase(p.getOrDefault("userid", ""))) {
				o.tickets.remove(t);
				seat(show, id).free();
				if (o.tickets.isEmpty()) it.remove();
				msg = "Prenotazione Eliminata";
				break;
			}
		}
		return new X().o("InfoPrenotazioni").o("Prenotazione").l("msg_status_prenotazione", msg).l("iCodEvento", show)
				.l("IdPosto", id).c("Prenotazione").c("InfoPrenotazioni");
	}

	private boolean mine(Order o, String email) { return o.email.equalsIgnoreCase(email == null ? "" : email.trim()); }

	/** One Ordini row per seat. */
	private X bookings(String idcinema, String email) {
		X x = new X().o("InfoIdordini");
		for (Order o : orders) {
			Map<String, String> s = shows.get(o.show);
			if (!mine(o, email) || !atCinema(s, idcinema)) continue;
			for (Map<String, String> t : o.tickets) {
				Map<String, String> r = m("CODICE_RITIRO", o.code, "TIPO_PRENOTAZIONE", o.tipo, "idtransaction", o.idtransaction,
						"iCodEvento", o.show, "id_cinema", s.get("id_cinema"), "cinema", s.get("cinema"), "Titolo", s.get("TitoloFilm"),
						"HashTitoloFilm", s.get("HashTitoloFilm"), "DataEvento", LocalDate.parse(s.get("_date")).format(DASH),
						"OraEvento", s.get("sOraInizio"), "sala", s.get("sala"), "iCodSala", s.get("iCodSala"));
				r.putAll(t);
				x.rec("Ordini", r);
			}
		}
		return x.c("InfoIdordini");
	}

	/** One Reservation per order, all cinemas of the group. */
	private X history(String email) {
		X x = new X().o("InfoReservations");
		for (Order o : orders) {
			if (!mine(o, email)) continue;
			Map<String, String> s = shows.get(o.show);
			StringJoiner posti = new StringJoiner(" - ");
			double total = 0;
			for (Map<String, String> t : o.tickets) {
				posti.add(t.get("IdPosto"));
				total += Double.parseDouble(t.get("Prezzo")) + Double.parseDouble(t.get("Supplemento"));
			}
			x.rec("Reservation", m("cinema", s.get("cinema"), "id_cinema", s.get("id_cinema"), "titolo", s.get("TitoloFilm"),
					"data_evento", LocalDate.parse(s.get("_date")).format(DASH), "ora_evento", s.get("sOraInizio"),
					"sala", s.get("sala"), "posti", posti.toString(), "num_biglietti", "" + o.tickets.size(),
					"importo", String.format(Locale.ROOT, "%.2f", total), "tipo", o.tipo, "codice_ritiro", o.code,
					"idtransaction", o.idtransaction, "data_operazione", o.created.format(DASH) + " " + o.created.format(HM)));
		}
		return x.c("InfoReservations");
	}

	/** The fiscal tickets of a sale (card or Cinecard): dates yyyyMMdd / HHmm, amounts in cents. */
	private X transaction(String idtransaction) {
		X x = new X().o("TicketsList");
		for (Order o : orders) {
			if (o.idtransaction.equals("0") || !o.idtransaction.equals(idtransaction)) continue;
			Map<String, String> s = shows.get(o.show), c = cinemas.get(s.get("id_cinema"));
			for (Map<String, String> t : o.tickets) {
				x.rec("Ticket", m("CINEMA", c.get("nome"), "Titolo", s.get("TitoloFilm"),
						"DataEvento", s.get("_date").replace("-", ""), "OraEvento", s.get("sOraInizio").replace(":", ""),
						"Sala", s.get("sala"), "Fila", t.get("_fila"), "Posto", t.get("_posto"), "Settore", t.get("Settore"),
						"Biglietto", t.get("Biglietto"), "Prezzo", cents(t.get("Prezzo")), "Supplemento", cents(t.get("Supplemento")),
						"CODICE_RITIRO", o.code, "FS_EVENTO", "CINEMA", "FS_CODICE_LOCALE", c.get("_codlocale"),
						"FS_NOME_LOCALE", c.get("nome"), "FS_LOCALITA", c.get("indirizzo") + " " + c.get("citta"),
						"FS_RAG_SOC_TITOLARE", c.get("_ragsoc"), "FS_CODICE_FISCALE_TITOLARE", c.get("_cf"),
						"FS_RAG_SOC_ORGANIZZATORE", c.get("_ragsoc"), "FS_ORGANIZZATORE_EVENTO", c.get("_cf"),
						"FS_CODICE_SISTEMA_EMISSIONE", c.get("_sistema"), "FS_CODICE_CARTA", "0000" + o.idtransaction,
						"FS_PROGRESSIVO_TITOLO", t.get("_progressivo"),
						"FS_SIGILLO", md5(o.code + t.get("IdPosto")).substring(0, 16).toUpperCase(Locale.ROOT),
						"FS_DATA_EMISSIONE", o.created.format(SLASH), "FS_ORA_EMISSIONE", o.created.format(HM)));
			}
		}
		return x.c("TicketsList");
	}

	private static String cents(String euros) { return "" + Math.round(Double.parseDouble(euros) * 100); }

	/** An Order, or the error text. Needs a card payment (idTrans) of idOrdine not used yet, and every seat locked
	 *  by sSessionId. */
	private Object purchase(Map<String, String> p, List<String[]> list) {
		Map<String, String> show = shows.get(p.get("iCodEvento"));
		String ord = p.get("idOrdine"), trans = p.get("idTrans");
		Map<String, String> pay = trans == null ? null : payments.get(trans);
		if (show == null) return "Spettacolo non trovato";
		if (!allowed(show, "CreditCardEnabled", "acquisti")) return "Acquisto non disponibile per questo spettacolo";
		if (ord == null || !orderIds.containsKey(ord)) return "Ordine " + ord + " sconosciuto";
		if (pay == null || !ord.equals(pay.get("idOrdine"))) return "Nessun pagamento " + trans + " per l'ordine " + ord;
		if (pay.containsKey("used")) return "Il pagamento " + trans + " è già stato usato";
		String err = checkSeats(show, list, true, false, p.getOrDefault("sSessionId", ""));
		if (err != null) return err;
		pay.put("used", "1");
		Map<String, String> u = users.get(key(p.get("sEmail")));
		return sell("CREDIT CARD", u != null ? u.get("email") : p.getOrDefault("sEmail", ""), show, list, trans, "sold");
	}

	private static X purchaseLeaves(Object o) {
		X x = new X(false);
		if (o instanceof String) return x.l("esito", "false").l("DescrizioneErrore", o);
		Order ord = (Order) o;
		x.l("esito", "true").l("CodiceRitiro", ord.code).l("idtransaction", ord.idtransaction).o("iListVendite");
		for (Map<String, String> t : ord.tickets)
			x.o("cVend").l("idVend", t.get("_progressivo")).l("codicePosto", t.get("IdPosto")).l("idBiglietto", t.get("idbiglietto"))
					.l("prezzo", t.get("Prezzo")).l("supplemento", t.get("Supplemento")).c("cVend");
		return x.c("iListVendite");
	}

	/** The SOAP root: dispatched on SOAPAction (or the body's first element), namespace ignored. Values are read
	 *  by element name, their entities decoded. */
	private Reply soap(Req r) {
		String op = r.soapAction == null ? "" : r.soapAction.replace("\"", "").trim();
		op = op.substring(op.lastIndexOf('/') + 1);
		Matcher first = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)").matcher(r.body);
		if (op.isEmpty() && first.find()) op = first.group(1);
		X inner = new X(false);
		synchronized (this) {
			switch (op) {
				case "setAcquistoPostiIPHTrackIdTKT": {
					Map<String, String> p = new HashMap<>();
					for (String k : List.of("idcinema", "iCodEvento", "sSessionId", "idTrans", "sCodCC", "idOrdine", "sNominativo", "sEmail"))
						if (tag(r.body, k) != null) p.put(k, tag(r.body, k));
					List<String[]> list = new ArrayList<>();
					for (String b : blocks(r.body, "cPosto")) list.add(new String[] {tag(b, "codicePosto"), tag(b, "idBiglietto")});
					inner.add(purchaseLeaves(purchase(p, list)));
					break;
				}
				case "_checkOutCartTicketo": // Ticketo coupons are not offered by this build: every code is refused
					inner.l("esito", "false").l("DescrizioneErrore", "Codice promozionale non valido");
					break;
				case "_lockCouponTicketo": case "_confirmCouponTicketo": case "_unlockCouponTicketo":
					inner.o("Status").l("Success", "" + op.startsWith("_unlock")).l("Message", "Codice promozionale non valido").c("Status");
					break;
				default: return notFound(r);
			}
		}
		return xml(new X().raw("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www."
				+ "w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><" + op + "Response xmlns=\""
				+ NS + "\">").o(op + "Result").add(inner).c(op + "Result").c(op + "Response").raw("</soap:Body></soap:Envelope>"));
	}

	/** The card services; executePayment is a billing service: UNPAID until a test accepts payments. */
	private Reply payment(Req r) {
		String op = r.path.substring(r.path.lastIndexOf('/') + 1);
		Map<String, String> p = r.p;
		synchronized (this) {
			switch (op) {
				case "getCardEnabled": return xml(list("gruppiList", "CreditCard", cards));
				case "getIdOrdine": {
					String id = nextId("9");
					orderIds.put(id, p.getOrDefault("idcinema", ""));
					return xml(scalar("string", id));
				}
				case "executePayment": {
					String ord = p.get("idOrdine"), pan = p.getOrDefault("CC_PAN", "").replace(" ", ""), err = null;
					boolean paid = false;
					for (Map<String, String> pay : payments.values()) paid |= pay.get("idOrdine").equals(ord);
					if (!paymentsAccepted) err = "Pagamento non autorizzato (UNPAID)";
					else if (ord == null || !orderIds.containsKey(ord)) err = "Ordine " + ord + " sconosciuto";
					else if (paid) err = "Ordine " + ord + " già pagato";
					else if (!pan.matches("\\d{12,19}") || !p.getOrDefault("amount", "").matches("\\d+")) err = "Dati della carta non validi";
					X x = new X().o("ResponsePayment");
					if (err != null)
						return xml(x.l("Error", "true").l("Esito", paymentsAccepted ? "KO" : "UNPAID").l("errorMessage", err).l("idOrdine", ord).c("ResponsePayment"));
					String id = nextId("7");
					payments.put(id, m("idOrdine", ord, "amount", p.get("amount"), "card", p.getOrDefault("CC_TYPE", "")));
					return xml(x.l("Error", "false").l("Esito", "00").l("IdTrans", id).l("PanMD5", md5(pan)).l("idOrdine", ord)
							.l("amount", p.get("amount")).c("ResponsePayment"));
				}
				default: return notFound(r);
			}
		}
	}

	/** The activation e-mail activates the account at once. */
	private Reply wtjson(Req r) {
		String wtid = r.p.getOrDefault("wtid", ""), msg;
		synchronized (this) {
			Map<String, String> u = users.get(key(r.p.get("email")));
			boolean known = u != null && !"1".equals(u.get("_disabled"));
			if (wtid.equals("sendConfirmAccount")) {
				if (known) u.put("_active", "1");
				msg = known ? "Email richiesta attivazione inviata correttamente" : "Indirizzo e-mail non registrato";
			} else if (wtid.equals("sendPasswordAccount"))
				msg = known ? "La password è stata inviata all'indirizzo " + u.get("email") : "Indirizzo e-mail non registrato";
			else return notFound(r);
		}
		StringBuilder j = new StringBuilder("{\"userdata\":{\"Message\":\"");
		for (char c : msg.toCharArray()) j.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		return new Reply(200, "application/json; charset=utf-8", j.append("\"}}").toString().getBytes(UTF_8));
	}

	/** The interstitial: a page linking the trailer (YouTube) of the film named, or of one on today. */
	private synchronized Reply adv(Req r) {
		Map<String, String> f = film(r.path.replaceFirst("^/mobileadv/index/?", ""));
		if (f == null || blank(f.get("iCodTrailerYouTube")))
			for (Map<String, String> g : films.values()) if ((f == null || blank(f.get("iCodTrailerYouTube"))) && inPeriod(g)) f = g;
		if (f == null || blank(f.get("iCodTrailerYouTube"))) return html("<h1>" + esc(cinemas.values().iterator().next().get("nome")) + "</h1>");
		return html("<h1>" + esc(f.get("TitoloFilm")) + "</h1><p>" + esc(f.get("Descrizione")) + "</p><p><a href=\""
				+ esc(f.get("iCodTrailerYouTube") + "&feature=adv") + "\">Guarda il trailer</a></p>");
	}

	/** The news feed (RSS 2.0): one item per film, with the poster as enclosure. */
	private synchronized Reply rss(Req r) {
		X x = new X().raw("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">").o("channel")
				.l("title", "Oggi al cinema").l("link", "http://www.oggialcinema.net/").l("description", "Notizie e uscite della settimana");
		for (Map<String, String> f : films.values()) {
			String poster = POSTER + "?idcinema=" + cinemas.keySet().iterator().next() + "&idevento=" + f.get("iCodFilm")
					+ "&t=0&i=png-l&hash=" + f.get("HashTitoloFilm"), link = "http://www.oggialcinema.net/film/" + f.get("permalink") + "/";
			x.o("item").l("title", f.get("TitoloFilm")).l("link", link).l("description", "<p>" + esc(f.get("Descrizione")) + "</p>")
					.l("content:encoded", "<p><img src=\"" + esc(poster) + "\"/></p><p>" + esc(f.get("Descrizione")) + "</p><p>Regia: "
							+ esc(f.get("Regia")) + "</p>")
					.l("pubDate", day(f.get("_inizio")).atTime(9, 0).atZone(ZoneId.systemDefault()).format(RFC822))
					.l("author", "Redazione Oggi al cinema").l("guid", link)
					.raw("<enclosure url=\"" + esc(poster) + "\" length=\"" + PNG.length + "\" type=\"image/png\"/>").c("item");
		}
		return new Reply(200, "application/rss+xml; charset=utf-8", x.c("channel").raw("</rss>").toString().getBytes(UTF_8));
	}

	/** The pages the feed links. */
	private synchronized Reply filmPage(Req r) {
		Map<String, String> f = film(r.path.replaceAll("^/film/|/$", ""));
		return f == null ? notFound(r) : html("<h1>" + esc(f.get("TitoloFilm")) + "</h1><p>" + esc(f.get("Descrizione"))
				+ "</p><p>Regia: " + esc(f.get("Regia")) + " - Durata: " + esc(f.get("Durata")) + " minuti</p>");
	}

	/** The trailer feed: /v3.1/cinema/{permalink}/{client} lists one mp4 clip (none for an unknown film);
	 *  /v3.1/media/….mp4 is the clip (empty). */
	private synchronized Reply trailer(Req r) {
		if (r.path.endsWith(".mp4")) return new Reply(200, "video/mp4", new byte[0]);
		String[] parts = r.path.split("/");
		Map<String, String> f = parts.length > 3 && parts[2].equals("cinema") ? film(parts[3]) : null;
		X x = new X().o("clips");
		if (f != null)
			x.raw("<clip id=\"" + f.get("iCodFilm") + "\">").l("title", f.get("TitoloFilm")).o("files")
					.raw("<file format=\"mp4\" size=\"640x360\">").l("url", "http://it.feed.previewnetworks.com/v3.1/media/" + f.get("permalink") + ".mp4")
					.c("file").c("files").c("clip");
		return xml(x.c("clips"));
	}

	private static X scalar(String type, String value) { return new X().raw("<" + type + " xmlns=\"" + NS + "\">" + esc(value) + "</" + type + ">"); }

	private static X list(String root, String item, Collection<Map<String, String>> records) {
		X x = new X().o(root);
		for (Map<String, String> m : records) x.rec(item, m);
		return x.c(root);
	}

	/** A record from key, value, key, value… */
	private static Map<String, String> m(String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
		return r;
	}

	private static Map<String, String> find(List<Map<String, String>> list, String k, String v) {
		for (Map<String, String> m : list) if (v != null && v.equals(m.get(k))) return m;
		return null;
	}

	private String nextId(String prefix) { return prefix + String.format("%07d", ++seq); }

	private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

	private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

	private static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray()) b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : "" + c);
		return b.toString();
	}

	private static Matcher element(String xml, String name) {
		String n = Pattern.quote(name);
		return Pattern.compile("<(?:[\\w.-]+:)?" + n + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + n + "\\s*>", Pattern.DOTALL).matcher(xml);
	}

	private static String tag(String xml, String name) {
		Matcher m = element(xml, name);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&").trim() : null;
	}

	private static List<String> blocks(String xml, String name) {
		List<String> out = new ArrayList<>();
		for (Matcher m = element(xml, name); m.find(); ) out.add(m.group(1));
		return out;
	}

	/** The poster and map placeholder: a plain 120x180 PNG. */
	private static byte[] placeholderPng() {
		try {
			BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 180; y++) for (int x = 0; x < 120; x++) img.setRGB(x, y, 0x3A4A6B);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(img, "png", o);
			return o.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** XML for the app's pull parsers: no whitespace between elements, empty values left out. */
	static final class X {
		final StringBuilder b = new StringBuilder();

		X() { this(true); }
		X(boolean declaration) { if (declaration) b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"); }

		X o(String t) { b.append('<').append(t).append('>'); return this; }
		X c(String t) { b.append("</").append(t).append('>'); return this; }
		X raw(String s) { b.append(s); return this; }
		X add(X other) { b.append(other.b); return this; }
		X l(String t, Object v) { return v == null || v.toString().isEmpty() ? this : o(t).raw(esc(v.toString())).c(t); }

		/** A record element t (just its leaves when t is null): one leaf per key not starting with "_". */
		X rec(String t, Map<String, String> m) {
			if (t != null) o(t);
			for (Map.Entry<String, String> e : m.entrySet()) if (!e.getKey().startsWith("_")) l(e.getKey(), e.getValue());
			return t == null ? this : c(t);
		}

		/** An element carrying its data as attributes (keys not starting with "_"), self-closed when asked. */
		X attrs(String t, Map<String, String> m, boolean close) {
			b.append('<').append(t);
			for (Map.Entry<String, String> e : m.entrySet())
				if (!e.getKey().startsWith("_")) b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
			b.append(close ? "/>" : ">");
			return this;
		}

		@Override public String toString() { return b.toString(); }
	}
}
