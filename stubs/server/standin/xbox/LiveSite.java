/*
 * Stand-in for the live.xbox.com site (part of the Xbox Live stand-in, see XboxLive), which cannot be had here:
 * sessions, pages with their form tokens, and the JSON the site's scripts read, all computed from the data.
 */
package standin.xbox;

import static standin.xbox.XboxLive.*;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import standin.StandIn;

/**
 * Handles each HTTP request while holding the XboxLive class lock, so the shared static maps of
 * tickets, sessions and gamers are read and changed by one request at a time. A POST to
 * setCookies.ashx removes the ticket named by form field t, so a ticket signs in once, and sets an
 * XBXSession cookie; Signout drops the session. Any other request without a live session gets a
 * 302 to login.live.com, with the original URI as wreply. Paths with a culture prefix such as
 * /en-US/ are dispatched on method plus the lowercased rest. Each POST there must echo the session
 * token that the GET pages embed as a hidden input.
 */
final class LiveSite {

	private static final Pattern PAGE = Pattern.compile("/([A-Za-z]{2}-[A-Za-z]{2})(/.*)");

	static void handle(HttpExchange x) throws IOException {
		synchronized (XboxLive.class) {
			serve(x);
		}
	}

	private static void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		boolean post = x.getRequestMethod().equals("POST");
		Map<String, List<String>> form = form(x);
		String sid = StandIn.cookie(x, "XBXSession");
		if (post && path.equalsIgnoreCase("/xweb/live/passport/setCookies.ashx")) {
			String tag = tickets.remove(one(form, "t"));
			if (tag == null) {
				html(x, 401, "<html><body>Unauthorized</body></html>");
				return;
			}
			sid = newId();
			sessions.put(sid, new Session(tag, newId()));
			x.getResponseHeaders().add("Set-Cookie", "XBXSession=" + sid + "; Path=/");
			html(x, 200, "<html><body>Signed in</body></html>");
			return;
		}
		if (path.equalsIgnoreCase("/Account/Signout")) {
			if (sid != null)
				sessions.remove(sid);
			x.getResponseHeaders().add("Set-Cookie", "XBXSession=; Path=/; Expires=Thu, 01-Jan-1970 00:00:00 GMT");
			html(x, 200, "<html><body>You have signed out.</body></html>");
			return;
		}
		Session session = sid == null ? null : sessions.get(sid);
		Gamer me = session == null ? null : gamer(session.gamertag());
		if (me == null) {
			x.getResponseHeaders().set("Location", "https://login.live.com/login.srf?wa=wsignin1.0&wreply=" + encode("https://live.xbox.com" + x.getRequestURI()));
			html(x, 302, "");
			return;
		}
		if (path.equalsIgnoreCase("/Handlers/ShellData.ashx")) {
			Map<String, Object> shell = map("gamertag", me.gamertag, "gamerpic", picture(me.gamertag), "gamerscore", "" + gamerscore(me),
					"tiertext", me.gold ? "Gold" : "Free", "signedin", "1", "pointsbalancetext", "" + me.points);
			if (me.born != null) {
				LocalDate born = LocalDate.parse(me.born);
				shell.put("dobDay", "" + born.getDayOfMonth());
				shell.put("dobMonth", "" + (born.getMonthValue() - 1));
				shell.put("dobYear", "" + born.getYear());
			}
			StandIn.send(x, 200, "text/javascript; charset=utf-8", "processShellData(" + json(shell) + ");");
			return;
		}
		Matcher m = PAGE.matcher(path);
		if (!m.matches()) {
			notFound(x);
			return;
		}
		if (post && !session.token().equals(one(form, "__RequestVerificationToken"))) {
			html(x, 500, "<html><body>The required anti-forgery token was not supplied or was invalid.</body></html>");
			return;
		}
		String cc = m.group(1), token = "<input name=\"__RequestVerificationToken\" type=\"hidden\" value=\"" + session.token() + "\" />";
		String tag = one(form, "gamertag"), other = one(form, "compareTo");
		long now = System.currentTimeMillis();
		switch ((post ? "POST " : "GET ") + m.group(2).toLowerCase()) {
		case "GET /profile" -> {
			Gamer g = tag == null ? me : gamer(tag);
			if (g == null)
				notFound(x);
			else
				html(x, 200, "<html><body><div id=\"profile\"><h1>" + esc(g.gamertag) + "</h1><div class=\"motto\">" + esc(g.motto)
						+ "</div>\n<div class=\"presence\">" + esc(presence(g)) + "</div>\n<div class=\"rating\"><div class=\"score\">" + gamerscore(g)
						+ "</div></div>\n<ul>" + item("name", "Name", g.name) + item("location", "Location", g.location) + item("bio", "Bio", g.bio)
						+ "</ul></div></body></html>");
		}
		case "POST /myxbox/gamerprofile", "GET /myxbox/gamerprofile" -> {
			if (post) {
				me.motto = value(form, "Motto", me.motto);
				me.name = value(form, "RealName", me.name);
				me.location = value(form, "Location", me.location);
				me.bio = value(form, "Bio", me.bio);
			}
			html(x, 200, "<html><body><form id=\"profile-form\" method=\"post\" action=\"/" + cc + "/MyXbox/GamerProfile\">" + token + field("Motto", me.motto)
					+ field("RealName", me.name) + field("Location", me.location) + "<textarea name=\"Bio\">" + esc(me.bio) + "</textarea></form></body></html>");
		}
		case "GET /activity", "GET /messages" -> {
			String script = "";
			if (m.group(2).equalsIgnoreCase("/messages")) {
				List<Object> messages = new ArrayList<>(), requests = new ArrayList<>();
				me.messages.stream().sorted(Comparator.comparingLong((Message msg) -> msg.sent).reversed())
						.forEach(msg -> messages.add(map("Id", msg.id, "From", msg.from, "SentTime", date(msg.sent), "Excerpt",
								msg.text.length() > 40 ? msg.text.substring(0, 40) : msg.text, "HasBeenRead", msg.read, "HasImage", msg.picture,
								"HasVoice", msg.voice, "GamerPic", picture(msg.from))));
				for (Friend f : me.friends)
					if (f.state.equals("pending"))
						requests.add(map("Id", f.id, "From", f.gamertag, "SentTime", date(f.since), "GamerPic", picture(f.gamertag)));
				script = "<script type=\"text/javascript\">var mc = " + json(map("Data", map("Messages", messages, "FriendRequests", requests))) + " ;</script>";
			}
			html(x, 200, "<html><body><div id=\"twistContainer\">" + token + "</div>" + script + "</body></html>");
		}
		case "POST /activity/summary", "GET /activity/details" -> {
			Gamer friend = other == null ? null : gamer(other);
			String titleId = one(form, "titleId");
			Game detailed = titleId != null && titleId.matches("\\d{1,18}") ? game(Long.parseLong(titleId)) : null;
			if (other != null && friend == null || !post && detailed == null) {
				notFound(x);
				return;
			}
			List<Gamer> players = friend == null ? List.of(me) : List.of(friend, me);
			List<Object> list = new ArrayList<>();
			if (post) {
				List<Long> ids = new ArrayList<>();
				for (Gamer g : players)
					for (Played p : played(g))
						if (!ids.contains(p.id))
							ids.add(p.id);
				for (long id : ids) {
					Game game = game(id);
					Map<String, Object> progress = new LinkedHashMap<>();
					for (Gamer g : players) {
						Played p = played(g, id);
						int[] done = progress(p, game);
						progress.put(g.gamertag, map("Score", done[0], "Achievements", done[1], "LastPlayed", p == null ? "" : date(p.lastPlayed)));
					}
					list.add(map("Id", id, "Name", game.name, "LargeBoxArt", boxArt(id, cc), "PossibleScore",
							game.achievements.stream().mapToInt(a -> a.score).sum(), "PossibleAchievements", game.achievements.size(), "Progress", progress));
				}
				reply(x, map("Success", true, "Data", map("Players", players.stream().map(LiveSite::player).toList(), "Games", list)));
				return;
			}
			for (Achievement a : detailed.achievements) {
				Map<String, Object> earned = new LinkedHashMap<>();
				for (Gamer g : players) {
					Played p = played(g, detailed.id);
					Long on = p == null ? null : p.earned.get(String.valueOf(a.id));
					if (on != null)
						earned.put(g.gamertag, map("EarnedOn", date(on)));
				}
				list.add(map("Id", a.id, "Name", a.name, "Description", a.description, "TileUrl",
						"http://tiles.xbox.com/tiles/" + Long.toHexString(detailed.id) + "/" + a.id + ".png", "Score", a.score, "IsHidden", a.hidden, "EarnDates", earned));
			}
			html(x, 200, "<html><body><script type=\"text/javascript\">\nbroker.publish(routes.activity.details.load, "
					+ json(map("Players", players.stream().map(LiveSite::player).toList(), "Achievements", list)) + ");\n</script></body></html>");
		}
		case "POST /messages/sendmessage" -> {
			String text = one(form, "message"), problem = text == null || text.isBlank() ? "Please enter a message." : null;
			List<String> to = form.getOrDefault("recipients", List.of());
			if (to.isEmpty())
				problem = "Please add a recipient.";
			for (String recipient : to)
				if (problem == null && gamer(recipient) == null)
					problem = "\"" + recipient + "\" is not a valid gamertag.";
			if (problem == null)
				for (String recipient : to) {
					Gamer r = gamer(recipient);
					if (blocks(r, me.gamertag))
						continue;
					Message msg = new Message();
					msg.id = ++lastId;
					msg.from = me.gamertag;
					msg.text = text;
					msg.sent = now;
					r.messages.add(msg);
				}
			reply(x, map("Success", problem == null, "Status", problem == null ? "Your message has been sent." : problem));
		}
		case "POST /messages/message", "POST /messages/delete", "GET /messages/image" -> {
			Message msg = null;
			for (Message each : me.messages)
				if (String.valueOf(each.id).equals(one(form, "msgId")))
					msg = each;
			if (!post) {
				if (msg == null || !msg.picture)
					notFound(x);
				else
					StandIn.send(x, 200, "image/png", png("message " + msg.id));
			} else if (m.group(2).equalsIgnoreCase("/messages/delete")) {
				Friend request = null;
				for (Friend f : me.friends)
					if (f.state.equals("pending") && String.valueOf(f.id).equals(one(form, "msgId")))
						request = f;
				if (request != null)
					unfriend(me, gamer(request.gamertag), request);
				me.messages.remove(msg);
				reply(x, map("status", msg == null && request == null ? 1 : 0));
			} else if (msg == null)
				reply(x, map("Success", false));
			else {
				msg.read = true;
				reply(x, map("Success", true, "Data", map("Text", msg.text)));
			}
		}
		case "GET /friends" -> html(x, 200, "<html><body><div class=\"friends\">" + token + "</div></body></html>");
		case "POST /friends/list" -> {
			Gamer g = tag == null ? me : gamer(tag);
			if (g == null) {
				notFound(x);
				return;
			}
			List<Object> friends = new ArrayList<>(), outgoing = new ArrayList<>(), incoming = new ArrayList<>();
			for (Friend f : g.friends) {
				Gamer o = known(f.gamertag);
				Map<String, Object> item = map("GamerTag", o.gamertag, "IsOnline", o.online, "Presence", presence(o), "GamerScore", gamerscore(o),
						"LargeGamerTileUrl", picture(o.gamertag));
				if (f.state.equals("friend"))
					friends.add(item);
				else if (g == me)
					(f.state.equals("waiting") ? outgoing : incoming).add(item);
			}
			reply(x, map("Success", true, "Data", map("Friends", friends, "Outgoing", outgoing, "Incoming", incoming)));
		}
		case "POST /friends/accept", "POST /friends/decline", "POST /friends/add", "POST /messages/block" -> {
			String who = one(form, "gamerTag"), action = m.group(2).toLowerCase();
			Friend f = who == null ? null : relation(me, who);
			Gamer o = who == null ? null : gamer(who);
			String said;
			if (who == null || who.isBlank())
				said = "Please enter a gamertag.";
			else if (action.endsWith("block")) {
				if (!blocks(me, who))
					me.blocked.add(who);
				me.messages.removeIf(msg -> msg.from.equalsIgnoreCase(who));
				if (f != null && f.state.equals("pending"))
					unfriend(me, o, f);
				said = "<b>" + esc(who) + "</b> has been blocked.";
			} else if (action.endsWith("add") && o == null)
				said = "The gamertag <b>" + esc(who) + "</b> does not exist.";
			else if (action.endsWith("add") && o == me)
				said = "You can't add yourself as a friend.";
			else if (action.endsWith("add") && f != null && !f.state.equals("pending"))
				said = f.state.equals("friend") ? "<b>" + esc(o.gamertag) + "</b> is already your friend." : "You already sent a friend request to <b>" + esc(o.gamertag) + "</b>.";
			else if (action.endsWith("add") && f == null) {
				befriend(me, o.gamertag, "waiting", now);
				if (!blocks(o, me.gamertag))
					befriend(o, me.gamertag, "pending", now);
				said = "A friend request has been sent to <b>" + esc(o.gamertag) + "</b>.";
			} else if (f == null || !f.state.equals("pending"))
				said = "There is no friend request from <b>" + esc(who) + "</b>.";
			else if (action.endsWith("decline")) {
				unfriend(me, o, f);
				said = "You declined the friend request from <b>" + esc(f.gamertag) + "</b>.";
			} else {
				befriend(me, f.gamertag, "friend", now);
				if (o != null)
					befriend(o, me.gamertag, "friend", now);
				said = "<b>" + esc(f.gamertag) + "</b> is now your friend.";
			}
			reply(x, map("view", "<p>" + said + "</p>"));
		}
		default -> notFound(x);
		}
	}

	private static Map<String, Object> player(Gamer g) {
		int possible = 0, earned = 0;
		List<Played> list = played(g);
		for (Played p : list) {
			Game game = game(p.id);
			possible += game.achievements.size();
			earned += progress(p, game)[1];
		}
		return map("Gamertag", g.gamertag, "Gamerscore", gamerscore(g), "GameCount", list.size(), "PercentComplete", possible == 0 ? 0 : earned * 100 / possible);
	}

	private static boolean blocks(Gamer g, String tag) {
		return g.blocked.stream().anyMatch(tag::equalsIgnoreCase);
	}

	private static void unfriend(Gamer me, Gamer other, Friend f) {
		me.friends.remove(f);
		if (other != null)
			other.friends.remove(relation(other, me.gamertag));
	}

	private static String value(Map<String, List<String>> form, String name, String old) {
		String value = one(form, name);
		return value == null ? old : value;
	}

	private static String item(String css, String label, String value) {
		return "<li class=\"" + css + "\"><label>" + label + ":</label><div class=\"value\">" + esc(value) + "</div></li>";
	}

	private static String field(String name, String value) {
		return "<input name=\"" + name + "\" type=\"text\" value=\"" + esc(value) + "\" />";
	}

	private static void reply(HttpExchange x, Object o) throws IOException {
		StandIn.send(x, 200, "application/json; charset=utf-8", json(o));
	}

	private static void notFound(HttpExchange x) throws IOException {
		html(x, 404, "<html><body>The page you requested could not be found.</body></html>");
	}
}
