/*
 * Stand-in for Twitter's OAuth 1.0a sign-in and status update (api.twitter.com), which cannot be
 * had here: grants request and access tokens to the app's signpost calls and keeps its tweets.
 */
package standin.maker;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

import standin.StandIn;

public final class Twitter {

	/** A request token: its secret, the app's callback, and the verifier once the user has approved. */
	private record Pending(String secret, String callback, String[] verifier) {}

	private static final Map<String, Pending> requests = new HashMap<>();
	private static final Map<String, String> access = new HashMap<>();
	private static final List<String> statuses = new ArrayList<>();

	static synchronized void start() {
		requests.clear();
		access.clear();
		statuses.clear();
		StandIn.register("api.twitter.com", Twitter::handle);
	}

	/** The last statuses posted, oldest first (at most 20). */
	public static synchronized List<String> statuses() {
		return new ArrayList<>(statuses);
	}

	/**
	 * The browser step: the user approves the request token; returns the URI Twitter sends the
	 * browser to (the app's callback with oauth_token and oauth_verifier), or null for an unknown token.
	 */
	public static synchronized String authorize(String requestToken) {
		Pending p = requests.get(requestToken);
		if (p == null)
			return null;
		p.verifier[0] = UUID.randomUUID().toString().substring(0, 8);
		return p.callback + (p.callback.contains("?") ? "&" : "?") + "oauth_token=" + requestToken + "&oauth_verifier=" + p.verifier[0];
	}

	private static Map<String, String> oauth(HttpExchange ex) throws java.io.IOException {
		Map<String, String> m = StandIn.params(ex);
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher x = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (x.find())
				m.put(x.group(1), URLDecoder.decode(x.group(2), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = oauth(ex);
		String reply = answer(ex.getRequestURI().getPath(), p);
		if (reply == null)
			StandIn.send(ex, 401, "text/plain", "Could not authenticate you.");
		else
			StandIn.send(ex, 200, reply.startsWith("{") ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded", reply);
	}

	private static synchronized String answer(String path, Map<String, String> p) {
		// Only presence is checked, and the signature is never verified, unlike Twitter, which
		// rejects a request whose OAuth signature does not match.
		if (p.get("oauth_consumer_key") == null || p.get("oauth_signature") == null)
			return null;
		if (path.equals("/oauth/request_token") && p.get("oauth_callback") != null) {
			String t = token(), s = token();
			requests.put(t, new Pending(s, p.get("oauth_callback"), new String[1]));
			return "oauth_token=" + t + "&oauth_token_secret=" + s + "&oauth_callback_confirmed=true";
		}
		if (path.equals("/oauth/access_token")) {
			Pending r = requests.get(p.get("oauth_token"));
			if (r == null || r.verifier[0] == null || !r.verifier[0].equals(p.get("oauth_verifier")))
				return null;
			requests.remove(p.get("oauth_token"));
			String t = token(), s = token();
			access.put(t, s);
			return "oauth_token=" + t + "&oauth_token_secret=" + s;
		}
		if (path.equals("/1/statuses/update.json") && access.containsKey(p.get("oauth_token")) && p.get("status") != null) {
			statuses.add(p.get("status"));
			if (statuses.size() > 20)
				statuses.remove(0);
			// Ids are the list size, so they repeat, while Twitter's tweet ids are unique.
			return Maker.GSON.toJson(Map.of("id", statuses.size(), "text", p.get("status")));
		}
		return null;
	}
}
