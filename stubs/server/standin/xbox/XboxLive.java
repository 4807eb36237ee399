/*
 * Stand-in for Xbox Live (login.live.com, live.xbox.com, gamercard.xbox.com and the picture hosts),
 * which cannot be had here: its pages and JSON are computed from a data file and changed by what the app sends.
 */
package standin.xbox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import standin.StandIn;

/**
 * Data file (JSON):
 * <pre>
 * {"games": [{"id": 1297287142, "name": "Halo: Reach",
 *             "achievements": [{"id": 1, "name": "Heroic", "description": "…", "score": 10, "hidden": false}]}],
 *  "gamers": [{"gamertag": "Stand In", "email": "…", "password": "…",   (e-mail and password: an account that signs in)
 *              "gold": true, "points": 400, "gamerscore": 1234,           (gamerscore: default the sum of earned achievements)
 *              "name": "…", "location": "…", "bio": "…", "motto": "…", "online": true, "presence": "Online playing Halo: Reach",
 *              "born": "1985-04-15",
 *              "friends": [{"gamertag": "…", "state": "friend" | "pending" (asked me) | "waiting" (I asked), "since": ms}],
 *              "games": [{"id": 1297287142, "lastPlayed": ms, "earned": {"<achievement id>": ms}}],
 *              "messages": [{"id": 1, "from": "…", "sent": ms, "text": "…", "read": false, "picture": false, "voice": false}],
 *              "blocked": ["gamertag"]}]}
 * </pre>
 * A friendship with another gamer of the file is mirrored on that gamer's list. Dates are milliseconds.
 */
public final class XboxLive {

	public static class Data {
		public List<Game> games = new ArrayList<>();
		public List<Gamer> gamers = new ArrayList<>();
	}

	public static class Game {
		public long id;
		public String name;
		public List<Achievement> achievements = new ArrayList<>();
	}

	public static class Achievement {
		public long id;
		public String name, description = "";
		public int score;
		public boolean hidden;
	}

	public static class Gamer {
		public String gamertag, email, password, name = "", location = "", bio = "", motto = "", presence, born;
		public boolean gold, online;
		public int points;
		public Integer gamerscore;
		public List<Friend> friends = new ArrayList<>();
		public List<Played> games = new ArrayList<>();
		public List<Message> messages = new ArrayList<>();
		public List<String> blocked = new ArrayList<>();
	}

	public static class Friend {
		public String gamertag, state;
		public long since;
		public int id;
	}

	public static class Played {
		public long id, lastPlayed;
		public Map<String, Long> earned = new LinkedHashMap<>();
	}

	public static class Message {
		public int id;
		public String from, text = "";
		public long sent;
		public boolean read, picture, voice;
	}

	record Session(String gamertag, String token) {
	}

	static final Gson GSON = new Gson();
	static Data data = new Data();
	static int lastId;
	static final Map<String, Session> sessions = new HashMap<>();
	static final Set<String> ppfts = new HashSet<>();
	static final Map<String, String> tickets = new HashMap<>();

	public static void start(String dataFile) throws Exception {
		try (Reader in = Files.newBufferedReader(Path.of(dataFile))) {
			start(in);
		}
	}

	/** Starts the listeners, registers the hosts, and (re)loads the data, dropping every session. */
	public static void start(Reader json) throws Exception {
		StandIn.start();
		load(GSON.fromJson(json, Data.class));
		StandIn.register("login.live.com", XboxLive::login);
		StandIn.register("live.xbox.com", LiveSite::handle);
		StandIn.register("gamercard.xbox.com", XboxLive::gamercard);
		StandIn.register("avatar.xboxlive.com", XboxLive::picture);
		StandIn.register("tiles.xbox.com", XboxLive::picture);
	}

	/** Test hook: every session ends, as when the site expires them. */
	public static synchronized void expireSessions() {
		sessions.clear();
	}

	/** Test hook: whether that gamer has an open session. */
	public static synchronized boolean signedIn(String gamertag) {
		return sessions.values().stream().anyMatch(s -> s.gamertag().equalsIgnoreCase(gamertag));
	}

	/** Test hook: the gamer of that tag as the stand-in holds it now (read it, don't change it), or null. */
	public static synchronized Gamer gamer(String tag) {
		for (Gamer g : data.gamers)
			if (g.gamertag.equalsIgnoreCase(tag))
				return g;
		return null;
	}

	private static synchronized void load(Data d) {
		data = d;
		sessions.clear();
		ppfts.clear();
		tickets.clear();
		lastId = 0;
		for (Gamer g : d.gamers) {
			g.friends.forEach(f -> f.state = f.state == null ? "friend" : f.state);
			for (Message m : g.messages)
				lastId = Math.max(lastId, m.id);
			for (Friend f : g.friends)
				lastId = Math.max(lastId, f.id);
		}
		for (Gamer g : d.gamers)
			for (Friend f : new ArrayList<>(g.friends)) {
				Gamer other = gamer(f.gamertag);
				if (other != null && relation(other, g.gamertag) == null)
					befriend(other, g.gamertag, f.state.equals("friend") ? "friend" : f.state.equals("pending") ? "waiting" : "pending", f.since);
			}
		for (Gamer g : d.gamers)
			for (Friend f : g.friends)
				if (f.id == 0 && f.state.equals("pending"))
					f.id = ++lastId;
	}

	// --- the data's rules

	static Game game(long id) {
		for (Game g : data.games)
			if (g.id == id)
				return g;
		return null;
	}

	/** The gamer of the file, or a bare one (offline, no games) for a tag the file only names. */
	static Gamer known(String tag) {
		Gamer g = gamer(tag);
		if (g == null) {
			g = new Gamer();
			g.gamertag = tag;
		}
		return g;
	}

	static Friend relation(Gamer g, String tag) {
		for (Friend f : g.friends)
			if (f.gamertag.equalsIgnoreCase(tag))
				return f;
		return null;
	}

	static void befriend(Gamer g, String tag, String state, long since) {
		Friend f = relation(g, tag);
		if (f == null) {
			f = new Friend();
			f.gamertag = tag;
			g.friends.add(f);
		}
		f.state = state;
		f.since = since;
		f.id = state.equals("pending") ? ++lastId : 0;
	}

	/** The games played that the catalogue knows, last played first. */
	static List<Played> played(Gamer g) {
		List<Played> list = new ArrayList<>();
		for (Played p : g.games)
			if (game(p.id) != null)
				list.add(p);
		list.sort(Comparator.comparingLong((Played p) -> p.lastPlayed).reversed());
		return list;
	}

	static Played played(Gamer g, long gameId) {
		for (Played p : g.games)
			if (p.id == gameId)
				return p;
		return null;
	}

	static int[] progress(Played p, Game game) {
		int score = 0, count = 0;
		if (p != null)
			for (Achievement a : game.achievements)
				if (p.earned.containsKey(String.valueOf(a.id))) {
					score += a.score;
					count++;
				}
		return new int[] { score, count };
	}

	static int gamerscore(Gamer g) {
		if (g.gamerscore != null)
			return g.gamerscore;
		int score = 0;
		for (Played p : played(g))
			score += progress(p, game(p.id))[0];
		return score;
	}

	static String presence(Gamer g) {
		return g.presence != null ? g.presence : g.online ? "Online" : "Offline";
	}

	// --- login.live.com

	static synchronized void login(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, List<String>> form = form(x);
		if (path.equals("/login.srf"))
			html(x, 200, signInPage(""));
		else if (path.equals("/ppsecure/post.srf") && x.getRequestMethod().equals("POST")) {
			boolean fromOurPage = ppfts.remove(one(form, "PPFT"));
			Gamer account = null;
			for (Gamer g : data.gamers)
				if (g.email != null && g.email.equalsIgnoreCase(one(form, "login")) && g.password != null && g.password.equals(one(form, "passwd")))
					account = g;
			if (!fromOurPage || account == null) {
				html(x, 200, signInPage(fromOurPage ? "That Microsoft account doesn't exist or the password is incorrect." : "Please sign in again."));
				return;
			}
			String t = newId();
			tickets.put(t, account.gamertag);
			html(x, 200, "<html><head><title>Continue</title></head><body onload=\"document.fmHF.submit()\"><form name=\"fmHF\" id=\"fmHF\""
					+ " action=\"https://live.xbox.com/xweb/live/passport/setCookies.ashx?wa=wsignin1.0\" method=\"post\" target=\"_top\">"
					+ "<input type=\"hidden\" name=\"t\" id=\"t\" value=\"" + t + "\"></form></body></html>");
		} else
			html(x, 404, "<html><body>Not found</body></html>");
	}

	private static String signInPage(String error) {
		String ppft = newId();
		ppfts.add(ppft);
		return "<html><head><title>Sign In</title><script type=\"text/javascript\">var srf_sRBlob='Pa_';var ServerData={urlPost:"
				+ "'https://login.live.com/ppsecure/post.srf?wa=wsignin1.0&bk=" + System.currentTimeMillis() / 1000 + "_'};</script></head><body>"
				+ "<div id=\"error\">" + error + "</div><form name=\"f1\" method=\"post\" target=\"_top\">"
				+ "<input type=\"hidden\" name=\"PPFT\" id=\"i0327\" value=\"" + ppft + "\"/></form></body></html>";
	}

	// --- gamercard.xbox.com

	static synchronized void gamercard(HttpExchange x) throws IOException {
		Matcher m = Pattern.compile("/([^/]+)/(.+)\\.card").matcher(x.getRequestURI().getPath());
		Gamer g = m.matches() ? gamer(m.group(2)) : null;
		if (g == null) {
			html(x, 404, "<html><body>Not found</body></html>");
			return;
		}
		String cc = m.group(1), tag = g.gamertag;
		StringBuilder games = new StringBuilder();
		List<Played> played = played(g);
		for (Played p : played.subList(0, Math.min(5, played.size())))
			games.append("<li><a href=\"http://live.xbox.com/").append(cc).append("/Activity/Details?titleId=").append(p.id)
					.append("&amp;compareTo=").append(noSpaces(tag)).append("\"><img src=\"").append(boxArt(p.id, cc))
					.append("\" alt=\"").append(esc(game(p.id).name)).append("\" /></a></li>");
		html(x, 200, "<html><body><div class=\"XbcGamercard " + (g.gold ? "Gold" : "Silver") + "\"><a id=\"Gamertag\" href=\"http://live.xbox.com/"
				+ cc + "/Profile?gamertag=" + noSpaces(tag) + "\">" + esc(tag) + "</a><img id=\"Gamerpic\" src=\"" + picture(tag) + "\" alt=\""
				+ esc(tag) + "\" />\n<div id=\"Name\">" + esc(g.name) + "</div>\n<div id=\"Location\">" + esc(g.location) + "</div>\n<div id=\"Motto\">"
				+ esc(g.motto) + "</div>\n<div id=\"Bio\">" + esc(g.bio) + "</div>\n<ol id=\"PlayedGames\">" + games + "</ol></div></body></html>");
	}

	// --- avatar.xboxlive.com, tiles.xbox.com: a solid square coloured after the path

	static void picture(HttpExchange x) throws IOException {
		StandIn.send(x, 200, "image/png", png(x.getRequestURI().getPath()));
	}

	/**
	 * Every pixel gets the low 24 bits of the path's hash code, so one path always gives the same
	 * 128-by-128 colour, unlike the real hosts, which send the gamer's picture or the game's box
	 * art.
	 */
	static byte[] png(String key) throws IOException {
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 128; y++)
			for (int x = 0; x < 128; x++)
				image.setRGB(x, y, key.hashCode() & 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static String picture(String tag) {
		return "http://avatar.xboxlive.com/avatar/" + noSpaces(tag) + "/avatarpic-l.png";
	}

	static String boxArt(long gameId, String cc) {
		return "http://tiles.xbox.com/consoleAssets/" + Long.toHexString(gameId) + "/" + cc + "/largeboxart.png";
	}

	// --- helpers

	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String noSpaces(String s) {
		return s.replace(" ", "%20");
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** JSON that never holds the app's end markers "});", "} ;" or "({" outside structure. */
	static String json(Object o) {
		return GSON.toJson(o).replace("});", "\\u007d);").replace("} ;", "\\u007d ;").replace("({", "(\\u007b");
	}

	/** Query and form fields, names matched ignoring case, every value of a repeated name kept. */
	static Map<String, List<String>> form(HttpExchange x) throws IOException {
		Map<String, List<String>> form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		String query = x.getRequestURI().getRawQuery(), text = (query == null ? "" : query) + "&";
		if (x.getRequestMethod().equals("POST"))
			text += new String(StandIn.body(x), StandardCharsets.UTF_8);
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			form.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	static String one(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null ? null : values.get(0);
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static void html(HttpExchange x, int status, String page) throws IOException {
		StandIn.send(x, status, "text/html; charset=utf-8", page);
	}
}
