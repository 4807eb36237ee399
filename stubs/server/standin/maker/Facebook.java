/*
 * Stand-in for Facebook's Graph API (graph.facebook.com), which cannot be had here: takes the
 * app's me/feed posts, made with an access token, and keeps them.
 */
package standin.maker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import standin.StandIn;

public final class Facebook {

	private static final List<Map<String, String>> posts = new ArrayList<>();

	static synchronized void start() {
		posts.clear();
		StandIn.register("graph.facebook.com", Facebook::handle);
	}

	/** The feed posts received, oldest first: their form fields, access_token included. */
	public static synchronized List<Map<String, String>> posts() {
		return new ArrayList<>(posts);
	}

	private static void handle(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = StandIn.params(ex);
		if (!ex.getRequestURI().getPath().equals("/me/feed") || !"POST".equals(ex.getRequestMethod()))
			StandIn.send(ex, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\",\"type\":\"GraphMethodException\"}}");
		else if (p.getOrDefault("access_token", "").isEmpty() || p.getOrDefault("message", "").isEmpty())
			StandIn.send(ex, 400, "application/json",
					"{\"error\":{\"message\":\"An active access token and a message are required\",\"type\":\"OAuthException\"}}");
		else
			StandIn.send(ex, 200, "application/json", "{\"id\":\"" + add(p) + "\"}");
	}

	private static synchronized int add(Map<String, String> post) {
		posts.add(post);
		return posts.size();
	}
}
