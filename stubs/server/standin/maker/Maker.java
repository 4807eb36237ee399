/*
 * Stand-in for the app maker's servers (www.gamerstats.example, www.gamehub.example,
 * www.error-reports.example), which cannot be had here. Maker.start(dataFile) also starts the
 * Twitter and Facebook stand-ins.
 *
 * Data file (JSON; dates are epoch milliseconds; every list may be left out):
 *   games     [{IdGame, Title, Image, Guide, Points, Achievements}]     the catalogue; its Stars and
 *             Reviews come from the reviews, Points and Achievements from its trophies when it has some
 *   trophies  {"<IdGame>": [{IdAchievement, Title, Description, Image, Secret, Points}]}
 *   gamers    [{GamerTag, GamerPic, Gold, Score, GamesPlayed, TotalAchievements, Motto, LastGames,
 *              Games:[image url]}]   ranking (by Score) and widget cards; statistics uploads update it
 *   blogs     [{IdBlog, Title, Items:[{IdItem, Title, Link, Creator, Categories, LinkComments,
 *              Content, Description, Avatar, Thumbnail, AuthorTitle, PubDate,
 *              Comments:[{IdComment, Creator, Content, PubDate}]}]}]
 *   giveAways [{Code, Description, Imagen, Fecha}]
 *   answers   [{Id, Text, Type, PublicationDate}]                         the maker's feedback answers
 *   reviews   [{GamerTag, GamerPic, IdGame, ReviewText, Stars}]
 *   events    [{IdEvent, GamerTag, GamerPic, Description, IdGame, Title, DateDue, DateAdd, Zone,
 *              PublicSlots, Users:[{GamerTag, GamerPic}]}]               Zone = whole-hour UTC offset
 *   wall      [{Id, GamerTag, GamerPic, Gold, Message, DatePosted}]
 *   templates [{Name, Background, Text}]                                  card templates, colours #RRGGBB
 *   help      "card widget help text"
 */
package standin.maker;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import standin.StandIn;

public final class Maker {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	static class Data {
		List<Game> games = new ArrayList<>();
		Map<String, List<Trophy>> trophies = new HashMap<>();
		List<Gamer> gamers = new ArrayList<>();
		List<Blog> blogs = new ArrayList<>();
		List<Give> giveAways = new ArrayList<>();
		List<Answer> answers = new ArrayList<>();
		List<Review> reviews = new ArrayList<>();
		List<Event> events = new ArrayList<>();
		List<Post> wall = new ArrayList<>();
		List<Template> templates = new ArrayList<>();
		String help = "";
	}
	static class Game { String IdGame, Title, Image, Guide = ""; int Points, Achievements; }
	static class Trophy { String IdAchievement, Title, Description, Image; boolean Secret; int Points; }
	static class Gamer {
		String GamerTag, GamerPic, Motto = "", LastGames = "";
		boolean Gold;
		int Score, GamesPlayed, TotalAchievements;
		List<String> Games = new ArrayList<>();
		transient Set<String> played = new HashSet<>(), earned = new HashSet<>(), friends = new HashSet<>();
	}
	static class Blog { int IdBlog; String Title; List<Item> Items = new ArrayList<>(); }
	static class Item {
		String IdItem, Title, Link, Creator, Categories, LinkComments, Content, Description, Avatar = "", Thumbnail = "", AuthorTitle;
		long PubDate;
		List<Comment> Comments = new ArrayList<>();
	}
	static class Comment { int IdComment; String Creator, Content; long PubDate; }
	static class Give { String Code, Description, Imagen = ""; long Fecha; }
	static class Answer { int Id, Type = 1; String Text; long PublicationDate; }
	static class Review { String GamerTag, GamerPic, IdGame, ReviewText; double Stars; }
	static class Event {
		int IdEvent, Zone, PublicSlots;
		String GamerTag, GamerPic, Description, IdGame, Title;
		long DateDue, DateAdd;
		List<Player> Users = new ArrayList<>();
	}
	static class Player { String GamerTag, GamerPic; Player(String t, String p) { GamerTag = t; GamerPic = p; } }
	static class Post { int Id; String GamerTag, GamerPic, Message; boolean Gold; long DatePosted; }
	static class Template { String Name, Background = "#202020", Text = "#FFFFFF"; }

	private static Data data;
	private static final Map<String, Gamer> gamers = new LinkedHashMap<>();
	private static final Map<String, Game> known = new HashMap<>();
	private static final Map<String, String> pics = new HashMap<>();
	private static final Map<String, Set<String>> blocked = new HashMap<>();
	private static final List<long[]> seeds = new ArrayList<>();
	private static final List<Map<String, String>> statistics = new ArrayList<>(), crashes = new ArrayList<>(),
			spam = new ArrayList<>(), feedback = new ArrayList<>();

	/** Starts the listeners, registers the maker's hosts and Twitter/Facebook, and loads dataFile afresh. */
	public static void start(String dataFile) throws Exception {
		System.setProperty("java.awt.headless", "true");
		StandIn.start();
		String json = dataFile == null ? "{}" : new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
		synchronized (Maker.class) {
			data = GSON.fromJson(json, Data.class);
			gamers.clear(); known.clear(); pics.clear(); blocked.clear(); seeds.clear();
			statistics.clear(); crashes.clear(); spam.clear(); feedback.clear();
			for (Gamer g : data.gamers)
				gamers.put(key(g.GamerTag), g);
			for (Game g : data.games)
				known.put(g.IdGame, g);
			for (Event e : data.events)
				learnGame(e.IdGame, e.Title, null);
		}
		StandIn.register("www.gamerstats.example", ex -> serve(ex, Maker::gamerStats));
		StandIn.register("www.gamehub.example", ex -> serve(ex, Maker::gameHub));
		StandIn.register("www.error-reports.example", ex -> serve(ex, Maker::errorReports));
		Twitter.start();
		Facebook.start();
	}

	// ---- what tests can look at ----
	public static synchronized List<Map<String, String>> statistics() { return new ArrayList<>(statistics); }
	public static synchronized List<Map<String, String>> crashReports() { return new ArrayList<>(crashes); }
	public static synchronized List<Map<String, String>> spamReports() { return new ArrayList<>(spam); }
	public static synchronized List<Map<String, String>> feedback() { return new ArrayList<>(feedback); }

	/** The maker answers: a new feedback item (type 1 info, 2 warning, 3 error) for the app to read. */
	public static synchronized void answer(String text, int type) {
		Answer a = new Answer();
		a.Id = data.answers.stream().mapToInt(x -> x.Id).max().orElse(0) + 1;
		a.Text = text;
		a.Type = type;
		a.PublicationDate = now();
		data.answers.add(a);
	}

	// ---- plumbing ----
	record Reply(int status, String type, byte[] body) {}
	interface Site { Reply reply(String path, Map<String, String> p) throws Exception; }

	static void serve(HttpExchange ex, Site site) throws java.io.IOException {
		Map<String, String> p = StandIn.params(ex);
		Reply r;
		try {
			synchronized (Maker.class) {
				r = site.reply(ex.getRequestURI().getPath().toLowerCase(), p);
			}
		} catch (Exception e) {
			r = text(400, String.valueOf(e));
		}
		if (r == null)
			r = text(404, "not found");
		StandIn.send(ex, r.status, r.type, r.body);
	}

	static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
	static Reply ok(Object s) { return text(200, String.valueOf(s)); }
	static Reply json(JsonElement e) { return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8)); }

	static long now() { return new Date().getTime(); }
	static String key(String tag) { return tag == null ? "" : tag.trim().toLowerCase(); }
	static String date(long ms) { return "/Date(" + ms + ")/"; }

	/** An event date as the app reads it: it adds the offset to the number. */
	static String zoned(long ms, int zone) {
		return "/Date(" + (ms - zone * 3600000L) + String.format("%s%02d00", zone > 0 ? "+" : "-", Math.abs(zone)) + ")/";
	}

	static JsonObject tree(Object o, String... drop) {
		JsonObject j = GSON.toJsonTree(o).getAsJsonObject();
		for (String d : drop)
			j.remove(d);
		return j;
	}

	static JsonArray array(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		list.forEach(a::add);
		return a;
	}

	static int num(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
	}

	static Gamer gamer(String tag) {
		return gamers.computeIfAbsent(key(tag), k -> { Gamer g = new Gamer(); g.GamerTag = tag.trim(); return g; });
	}

	static void learnPic(String tag, String pic) {
		if (tag != null && pic != null && !pic.isEmpty())
			pics.put(key(tag), pic.replace(" ", "%20"));
	}

	static String pic(String tag) {
		Gamer g = gamers.get(key(tag));
		return pics.getOrDefault(key(tag), g != null && g.GamerPic != null ? g.GamerPic : "");
	}

	static void learnGame(String id, String title, String image) {
		if (id != null && !known.containsKey(id)) {
			Game k = new Game();
			k.IdGame = id;
			k.Title = title == null ? id : title;
			k.Image = image;
			known.put(id, k);
		}
	}

	static JsonObject game(String id) {
		JsonObject j = known.containsKey(id) ? tree(known.get(id)) : new JsonObject();
		j.addProperty("IdGame", id);
		if (!j.has("Title"))
			j.addProperty("Title", id);
		List<Trophy> t = data.trophies.get(id);
		if (t != null) {
			j.addProperty("Achievements", t.size());
			j.addProperty("Points", t.stream().mapToInt(x -> x.Points).sum());
		}
		DoubleSummaryStatistics s = data.reviews.stream().filter(r -> r.IdGame.equals(id)).mapToDouble(r -> r.Stars).summaryStatistics();
		j.addProperty("Stars", s.getAverage());
		j.addProperty("Reviews", s.getCount());
		return j;
	}

	// ---- www.gamerstats.example ----
	static Reply gamerStats(String path, Map<String, String> p) throws Exception {
		String o = p.getOrDefault("o", "");
		switch (path) {
		case "/xbox/json/games.aspx":
			if (o.equals("count"))
				return ok(data.games.size());
			return json(array(data.games.stream().map(g -> game(g.IdGame)).toList()));
		case "/xbox/json/trophies.aspx": {
			String id = p.get("id");
			List<JsonObject> list = new ArrayList<>();
			for (Trophy t : data.trophies.getOrDefault(id, List.of())) {
				JsonObject j = tree(t);
				j.addProperty("IdGame", id);
				j.addProperty("Status", -1);
				list.add(j);
			}
			return json(array(list));
		}
		case "/xbox/json/feedback.aspx": {
			int from = num(p.getOrDefault("id", "-1"), -1);
			return json(array(data.answers.stream().filter(a -> a.Id > from).sorted((a, b) -> b.Id - a.Id).map(a -> {
				JsonObject j = tree(a);
				j.addProperty("PublicationDate", date(a.PublicationDate));
				return j;
			}).toList()));
		}
		case "/xbox/json/sendfeedback.aspx":
			if (p.getOrDefault("text", "").isBlank())
				return text(400, "no text");
			feedback.add(p);
			return ok("OK");
		case "/xbox/json/events.aspx":
			return events(o, p);
		case "/xbox/json/giveaway.aspx":
			return p.containsKey("code") ? giveAway(p.get("code")) : ok(seed());
		case "/xbox/json/postwall.aspx": {
			String msg = p.getOrDefault("msg", "");
			if (msg.isBlank())
				return text(400, "empty message");
			Post w = new Post();
			w.Id = data.wall.stream().mapToInt(x -> x.Id).max().orElse(0) + 1;
			w.GamerTag = p.get("id");
			w.GamerPic = p.getOrDefault("gp", "");
			w.Gold = "1".equals(p.get("gold"));
			w.Message = msg;
			w.DatePosted = now();
			data.wall.add(w);
			learnPic(w.GamerTag, w.GamerPic);
			return ok(w.Id);
		}
		case "/xbox/json/readwall.aspx": {
			int from = num(p.getOrDefault("mId", "-1"), -1);
			Set<String> hidden = blocked.getOrDefault(key(p.get("id")), Set.of());
			return json(array(data.wall.stream().filter(w -> w.Id > from && !hidden.contains(key(w.GamerTag)))
					.sorted((a, b) -> b.Id - a.Id).limit(150).map(w -> {
						JsonObject j = tree(w);
						j.addProperty("DatePosted", date(w.DatePosted));
						return j;
					}).toList()));
		}
		case "/xbox/json/markspam.aspx":
			spam.add(p);
			blocked.computeIfAbsent(key(p.get("id")), k -> new HashSet<>()).add(key(p.get("bl")));
			return ok("OK");
		case "/xbox/json/ranking.aspx":
			return ranking(p);
		case "/xbox/json/postjson.aspx":
			statistics.add(p);
			upload(o, p.getOrDefault("data", ""), JsonParser.parseString(p.get("json")).getAsJsonObject());
			return ok("OK");
		case "/xbox/json/templates.aspx":
			return ok(String.join(",", data.templates.stream().map(t -> t.Name).toList()));
		case "/xbox/json/preview.aspx": {
			int t = num(p.getOrDefault("idt", "0"), 0);
			String top = gamers.values().stream().max(Comparator.comparingInt(g -> g.Score)).map(g -> g.GamerTag).orElse("");
			return new Reply(200, "text/html; charset=utf-8", ("<html><body><h3>" + template(t).Name + "</h3><img src=\"card.aspx?gt="
					+ java.net.URLEncoder.encode(top, StandardCharsets.UTF_8) + "&t=" + t + "&l=0\"/></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		case "/xbox/json/card.aspx":
			return new Reply(200, "image/png", card(p.getOrDefault("gt", ""), template(num(p.getOrDefault("t", "0"), 0)), "1".equals(p.get("l"))));
		case "/xbox/json/widgethelp.aspx":
			return ok(data.help);
		}
		return null;
	}

	static Reply events(String o, Map<String, String> p) {
		String id = p.get("id");
		Event e = null;
		if (p.containsKey("e"))
			e = data.events.stream().filter(x -> String.valueOf(x.IdEvent).equals(p.get("e"))).findFirst().orElse(null);
		switch (o) {
		case "list":
			return json(array(data.events.stream().sorted(Comparator.comparingLong(x -> x.DateDue)).map(x -> {
				JsonObject j = tree(x, "IdGame", "Title", "Zone");
				j.addProperty("DateDue", zoned(x.DateDue, x.Zone));
				j.addProperty("DateAdd", zoned(x.DateAdd, x.Zone));
				j.add("Game", game(x.IdGame));
				j.addProperty("Registered", x.Users.stream().anyMatch(u -> key(u.GamerTag).equals(key(id))));
				j.addProperty("UsedPublicSlots", x.Users.size());
				j.addProperty("PrivateSlots", 0);
				j.addProperty("UsedPrivateSlots", 0);
				j.addProperty("isPublic", true);
				return j;
			}).toList()));
		case "add": {
			Event n = new Event();
			n.IdEvent = data.events.stream().mapToInt(x -> x.IdEvent).max().orElse(0) + 1;
			n.GamerTag = id;
			n.GamerPic = pic(id);
			n.Description = p.getOrDefault("d", "");
			n.IdGame = p.get("gid");
			n.Title = p.getOrDefault("gt", n.IdGame);
			n.PublicSlots = num(p.get("s"), 0);
			n.Zone = num(p.getOrDefault("zone", "0"), 0);
			n.DateDue = LocalDateTime.of(num(p.get("year"), 0), num(p.get("month"), 0), num(p.get("day"), 0), num(p.get("hours"), 0),
					num(p.get("minutes"), 0)).toInstant(ZoneOffset.ofHours(n.Zone)).toEpochMilli();
			n.DateAdd = now();
			if (n.IdGame == null || n.PublicSlots < 1)
				return text(400, "game and slots needed");
			n.Users.add(new Player(id, n.GamerPic));
			data.events.add(n);
			learnGame(n.IdGame, n.Title, null);
			return ok(n.IdEvent);
		}
		}
		if (e == null)
			return text(404, "no such event");
		switch (o) {
		case "delete":
			if (!key(e.GamerTag).equals(key(id)))
				return text(403, "not the creator");
			data.events.remove(e);
			return ok("OK");
		case "register":
			learnPic(id, p.get("p"));
			if (e.Users.stream().anyMatch(u -> key(u.GamerTag).equals(key(id))))
				return ok("OK");
			if (e.Users.size() >= e.PublicSlots)
				return text(409, "full");
			e.Users.add(new Player(id, pic(id)));
			return ok("OK");
		case "unregister":
			e.Users.removeIf(u -> key(u.GamerTag).equals(key(id)));
			return ok("OK");
		}
		return null;
	}

	// Give-away: the seed is a ssddHHyyyymmMM timestamp times a 3-digit divisor D, with D written
	// after the 6th digit; the app turns it into a code (Utilities.generateCode) that is checked here.
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("ssddHHyyyymmMM");

	static String stamp(long ms) {
		String s = Long.toString(Long.parseLong(STAMP.format(LocalDateTime.ofInstant(new Date(ms).toInstant(), ZoneId.systemDefault()))));
		return s.substring(0, 6) + "001" + s.substring(6);
	}

	static String seed() {
		long t = now() / 1000 * 1000;
		int d = 1 + new Random().nextInt(999);
		seeds.add(new long[] { t, d });
		if (seeds.size() > 20)
			seeds.remove(0);
		String s = Long.toString(Long.parseLong(STAMP.format(LocalDateTime.ofInstant(new Date(t).toInstant(), ZoneId.systemDefault()))) * d);
		return s.substring(0, 6) + String.format("%03d", d) + s.substring(6);
	}

	/** The code is stamp(now + D) + sign + 8-digit |diff|, diff = now - seed time - its millis + D. */
	static boolean validCode(String code) {
		if (code == null || code.length() < 10)
			return false;
		int n = code.length();
		long diff = Long.parseLong(code.substring(n - 8)) * (code.charAt(n - 9) == '1' ? 1 : -1);
		String head = code.substring(0, n - 9);
		for (long[] s : seeds) {
			long asked = s[0] + diff - s[1];
			if ((diff > 0) == (code.charAt(n - 9) == '1') && asked >= s[0] - 1000 && asked <= now() + 1000 && now() - s[0] < 600000
					&& (head.equals(stamp(s[0] + diff)) || head.equals(stamp(s[0] + diff + 999))))
				return true;
		}
		return false;
	}

	static Reply giveAway(String code) {
		if (!validCode(code))
			return json(new JsonArray());
		return json(array(data.giveAways.stream().map(g -> {
			JsonObject j = tree(g);
			j.addProperty("Fecha", date(g.Fecha));
			return j;
		}).toList()));
	}

	static Reply ranking(Map<String, String> p) {
		List<Gamer> all = new ArrayList<>(gamers.values());
		all.sort(Comparator.comparingInt((Gamer g) -> -g.Score).thenComparing(g -> key(g.GamerTag)));
		List<Gamer> list = all;
		Gamer me = gamers.get(key(p.get("id")));
		if ("true".equals(p.get("fs")))
			list = all.stream().filter(g -> g == me || me != null && me.friends.contains(key(g.GamerTag))).toList();
		int size = num(p.getOrDefault("ps", "30"), 30), start = Math.max(num(p.getOrDefault("rs", "0"), 0) - 1, 0);
		if (p.containsKey("idr")) {
			String who = key(p.get("idr"));
			int at = -1;
			for (int i = 0; i < list.size(); i++)
				if (key(list.get(i).GamerTag).equals(who))
					at = i;
			if (at < 0)
				return json(new JsonArray());
			start = Math.max(at - size / 2, 0);
		}
		List<JsonObject> page = new ArrayList<>();
		for (int i = start; i < Math.min(start + size, list.size()); i++) {
			Gamer g = list.get(i);
			JsonObject j = tree(g);
			j.addProperty("Ranking", all.indexOf(g) + 1);
			j.addProperty("GamerPic", pic(g.GamerTag));
			page.add(j);
		}
		return json(array(page));
	}

	static String str(JsonObject j, String... names) {
		for (String n : names)
			if (j.has(n) && !j.get(n).isJsonNull())
				return j.get(n).getAsString();
		return null;
	}

	/** A statistics upload: the gamer's profile, newly played games, newly earned achievements or friends. */
	static void upload(String o, String subject, JsonObject json) {
		switch (o) {
		case "user": {
			String tag = str(json, "GamerTag", "gamertag");
			if (tag == null)
				return;
			Gamer g = gamer(tag);
			g.Score = num(String.valueOf(str(json, "gamerscore")), g.Score);
			g.Gold = json.has("Gold") && json.get("Gold").getAsBoolean();
			g.Motto = Objects.requireNonNullElse(str(json, "Motto"), g.Motto);
			learnPic(tag, str(json, "GamerPic", "gamerpic"));
			break;
		}
		case "game": {
			Gamer g = gamer(subject);
			List<String> images = new ArrayList<>();
			for (JsonElement e : json.getAsJsonArray("Games")) {
				JsonObject x = e.getAsJsonObject();
				String gid = str(x, "IdGame");
				learnGame(gid, str(x, "Title"), str(x, "Image"));
				if (g.played.add(gid))
					g.GamesPlayed++;
				if (images.isEmpty())
					g.LastGames = str(x, "Title");
				images.add(str(x, "Image"));
			}
			g.Games.removeAll(images);
			images.addAll(g.Games);
			g.Games = new ArrayList<>(images.subList(0, Math.min(5, images.size())));
			break;
		}
		case "achievements": {
			String[] tagGame = subject.split("\\|", 2);
			Gamer g = gamer(tagGame[0]);
			for (JsonElement e : json.getAsJsonArray("Achievements"))
				if (g.earned.add(tagGame[tagGame.length - 1] + "|" + str(e.getAsJsonObject(), "IdAchievement", "Title")))
					g.TotalAchievements++;
			break;
		}
		case "friends": {
			Gamer g = gamer(subject);
			g.friends.clear();
			for (JsonElement e : json.getAsJsonArray("Friends"))
				g.friends.add(key(str(e.getAsJsonObject(), "GamerTag", "gamertag")));
			break;
		}
		}
	}

	static Template template(int i) {
		if (data.templates.isEmpty())
			return new Template();
		return data.templates.get(Math.floorMod(i, data.templates.size()));
	}

	/** The card widget's picture of a gamer: 360x518 portrait or 540x330 landscape. */
	static byte[] card(String tag, Template t, boolean land) throws java.io.IOException {
		Gamer g = gamers.getOrDefault(key(tag), new Gamer());
		int w = land ? 540 : 360, h = land ? 330 : 518;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = img.createGraphics();
		gr.setColor(Color.decode(t.Background));
		gr.fillRect(0, 0, w, h);
		gr.setColor(g.Gold ? new Color(0xD4AF37) : new Color(0xB0B0B0));
		gr.fillRect(0, 0, w, 16);
		long best = Math.max(1, gamers.values().stream().mapToLong(x -> x.Score).max().orElse(1));
		gr.fillRect(0, h - 16, (int) (w * g.Score / best), 16);
		try {
			gr.setColor(Color.decode(t.Text));
			gr.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
			gr.drawString(tag, 20, 60);
			gr.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
			String[] lines = { "Gamerscore " + g.Score, g.Motto, "Games " + g.GamesPlayed, g.LastGames };
			for (int i = 0; i < lines.length; i++)
				gr.drawString(lines[i], 20, 100 + 32 * i);
		} catch (Throwable noFonts) {
			// Without fonts the card keeps its colours and the gamerscore bar.
		}
		gr.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- www.gamehub.example ----
	static final DateTimeFormatter SINCE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	static Reply gameHub(String path, Map<String, String> p) {
		if (path.equals("/xbox/json/reviews.aspx"))
			return reviews(p);
		if (!path.equals("/xbox/json/readblog.aspx"))
			return null;
		String what = p.getOrDefault("p", "");
		if (what.equals("l"))
			return ok(String.join(",", data.blogs.stream().map(b -> b.IdBlog + ";" + b.Title).toList()));
		Blog blog = data.blogs.stream().filter(b -> String.valueOf(b.IdBlog).equals(p.get("idb"))).findFirst().orElse(null);
		if (blog == null)
			return json(new JsonArray());
		if (what.equals("b")) {
			long since = LocalDateTime.parse(p.getOrDefault("df", "2011-01-01 00:00"), SINCE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			return json(array(blog.Items.stream().filter(i -> i.PubDate / 60000 * 60000 > since).map(i -> {
				JsonObject j = tree(i, "Comments");
				j.addProperty("IdBlog", blog.IdBlog);
				j.addProperty("PubDate", date(i.PubDate));
				return j;
			}).toList()));
		}
		Item item = blog.Items.stream().filter(i -> i.IdItem.equals(p.get("idi"))).findFirst().orElse(null);
		if (!what.equals("c") || item == null)
			return json(new JsonArray());
		int from = num(p.getOrDefault("f", "0"), 0);
		return json(array(item.Comments.stream().filter(c -> c.IdComment > from).map(c -> {
			JsonObject j = tree(c);
			j.addProperty("IdBlog", blog.IdBlog);
			j.addProperty("IdItem", item.IdItem);
			j.addProperty("PubDate", date(c.PubDate));
			return j;
		}).toList()));
	}

	static Reply reviews(Map<String, String> p) {
		String id = key(p.get("id")), gid = p.getOrDefault("gid", "");
		List<Review> list = data.reviews;
		switch (p.getOrDefault("o", "")) {
		case "SETREVIEW": {
			if (p.getOrDefault("r", "").isBlank())
				return text(400, "no review");
			list.removeIf(r -> key(r.GamerTag).equals(id) && r.IdGame.equals(gid));
			Review r = new Review();
			r.GamerTag = p.get("id");
			r.GamerPic = p.getOrDefault("pic", "");
			r.IdGame = gid;
			r.ReviewText = p.get("r");
			r.Stars = Math.max(0, Math.min(5, Double.parseDouble(p.getOrDefault("s", "0"))));
			list.add(0, r);
			learnPic(r.GamerTag, r.GamerPic);
			return ok("OK");
		}
		case "GETREVIEWS":
			return reviewList(list.stream().filter(r -> r.IdGame.equals(gid)).toList());
		case "GETREVIEWSUSER":
			return reviewList(list.stream().filter(r -> key(r.GamerTag).equals(id)).toList());
		case "GETREVIEW":
			return reviewList(list.stream().filter(r -> key(r.GamerTag).equals(id) && r.IdGame.equals(gid)).toList());
		}
		return text(400, "unknown option");
	}

	static Reply reviewList(List<Review> list) {
		return json(array(list.stream().map(r -> {
			JsonObject j = tree(r, "IdGame");
			Gamer g = gamers.get(key(r.GamerTag));
			j.addProperty("Gold", g != null && g.Gold);
			j.add("Game", game(r.IdGame));
			return j;
		}).toList()));
	}

	// ---- www.error-reports.example ----
	static Reply errorReports(String path, Map<String, String> p) {
		if (!path.equals("/xbox/errors.aspx"))
			return null;
		if (p.getOrDefault("stacktrace", "").isEmpty())
			return text(400, "no stacktrace");
		crashes.add(p);
		return ok("OK");
	}
}
