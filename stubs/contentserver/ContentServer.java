// Stand-in for the app's content API servers (page builder menu, pages and module paging, content
// details, search, slugs, comments, favourites, watched history, login and registration, password
// reset, legal pages, polls, member content details, purchase sync, token update, notification
// state, country, ad rules, in-app notifications, stats pixels, Twitter's follow and Zendesk's new
// tickets), which cannot be reached here.
// A JDK HttpServer on 127.0.0.1 answers "/<resource name>" for each api_* and url_* string
// resource, plus /ad_interval_get (also serving ad_interval_get_debug), /notifications, /ad_tag, /zendesk/api/v2/requests.json, /share/<type>/<id>, placeholder images and
// media. Every answer is computed from stubs/contentserver/catalog.json and from what the server
// has been sent, kept in memory for the server's life.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentServer {
	public static final int DEFAULT_PORT = 8089;
	private static final Map<Integer, ContentServer> RUNNING = new HashMap<>();
	private static final String[] TYPE_LABELS = {null, "Video", "Image", "Gallery", "Playlist", "Series", "Plug", "Game", "Article", null, null, "Audio", "Poll"};
	private static final String[] PIXELS = {"api_stats_pixel", "api_session_stats_pixel", "api_subscription_stats_pixel", "api_subscription_funnel_stats_pixel"};
	private static final String[] MEDIA_KEYS = {"hlsUri", "mediaFiles", "contentMedia", "playbackUrl", "audioFileUri"};
	private static final Pattern CONTENT_URI = Pattern.compile("^[a-z]+/id-(\\d+)$");
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}$");
	private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_.-]{3,30}$");
	private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

	private interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A parsed request: query and form fields in q, a JSON body in json, the member of the auth token. */
	private static final class Req {
		String method, name, base, token;
		final Map<String, String> q = new HashMap<>();
		JSONObject json;
		JSONObject member;

		String p(String key) {
			return q.get(key);
		}

		int i(String key, int def) {
			try {
				return Integer.parseInt(q.get(key).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}
	}

	/** A non-JSON answer. */
	private static final class Raw {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new HashMap<>();

		Raw(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final JSONObject data;
	private final Map<String, Handler> handlers = new HashMap<>();
	private final Map<Integer, JSONObject> items = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> modulesById = new HashMap<>();
	private final Map<String, JSONObject> modulesByUri = new HashMap<>();
	// in-memory state
	private final List<JSONObject> members = new ArrayList<>();
	private final Map<String, JSONObject> tokens = new HashMap<>();
	private final Map<Long, List<Integer>> favorites = new HashMap<>();
	private final Map<Long, List<JSONObject>> watched = new HashMap<>();
	private final Map<Integer, List<JSONObject>> comments = new HashMap<>();
	private final Map<Integer, Integer> votes = new HashMap<>();
	private final Map<Long, Map<Integer, Integer>> memberVotes = new HashMap<>();
	private final Map<String, Integer> previewsUsed = new HashMap<>();
	private final Map<Integer, Integer> views = new HashMap<>();
	private final List<Map<String, String>> pixels = new ArrayList<>();
	private final List<JSONObject> notificationStates = new ArrayList<>();
	private final List<String> resetRequests = new ArrayList<>();
	private final List<Map<String, String>> purchaseSyncs = new ArrayList<>();
	private final List<JSONObject> tickets = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private int nextCommentId = 1;

	/** Starts a server on the port, or returns the one already running there in this process. */
	public static ContentServer start(int port) {
		synchronized (RUNNING) {
			ContentServer s = RUNNING.get(port);
			if (s == null) {
				try {
					s = new ContentServer(port);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				RUNNING.put(s.port(), s);
			}
			return s;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Content server on " + s.baseUrl());
		Thread.currentThread().join();
	}

	public void stop() {
		synchronized (RUNNING) {
			if (RUNNING.get(port()) == this) {
				RUNNING.remove(port());
				server.stop(0);
				executor.shutdownNow();
			}
		}
	}

	private ContentServer(int port) throws IOException {
		data = loadData();
		indexData();
		handlers.put("api_menu_get", r -> ok(fill(data.getJSONArray("menu"), r.base, 0)));
		handlers.put("api_page_get", this::page);
		handlers.put("api_page_module_get", this::modulePage);
		handlers.put("api_page_by_module_id_get", this::modulePage);
		handlers.put("api_video_detail", r -> detail(r, 1));
		handlers.put("api_audio_detail", r -> detail(r, 11));
		handlers.put("api_image_detail", r -> detail(r, 2));
		handlers.put("api_search", this::search);
		handlers.put("api_slug", this::slug);
		handlers.put("api_comment_get", this::commentPage);
		handlers.put("api_comment_post", this::postComment);
		handlers.put("api_favorite_get", this::favoritePage);
		handlers.put("api_favorite_add", r -> favorite(r, true));
		handlers.put("api_favorite_delete", r -> favorite(r, false));
		handlers.put("api_watched_get", this::watchedPage);
		handlers.put("api_watched_delete", r -> deleteWatched(r, false));
		handlers.put("api_watched_delete_all", r -> deleteWatched(r, true));
		handlers.put("api_login_site_credentials", this::login);
		handlers.put("api_login_facebook", this::login);
		handlers.put("api_registration_site", this::register);
		handlers.put("api_reset_password", r -> reset(r, false));
		handlers.put("url_reset_password", r -> reset(r, true));
		handlers.put("api_legal_html_get", r -> {
			String html = data.getJSONObject("legal").optString(String.valueOf(r.p("slug")), null);
			return html != null ? ok(html) : fail(404, "Page not found");
		});
		handlers.put("api_poll_vote", this::vote);
		handlers.put("api_member_content_details", this::memberDetails);
		handlers.put("api_sync_purchase", this::syncPurchase);
		handlers.put("api_update_token", r -> r.member == null ? fail(401, "Not signed in") : ok(account(r.member, r.token)));
		handlers.put("api_notifications_set", r -> {
			JSONObject state = r.json != null ? r.json : new JSONObject(r.q);
			put(state, "memberId", r.member != null ? r.member.optLong("memberId") : null);
			notificationStates.add(state);
			return ok(new JSONObject());
		});
		handlers.put("api_location_get", r -> ok(obj("countryCode", data.optString("countryCode"))));
		handlers.put("1.1/friendships/create.json", this::follow);
		handlers.put("zendesk/api/v2/requests.json", this::ticket);
		handlers.put("api_browser_redirect", r -> {
			String url = r.p("url") != null ? r.p("url") : r.p("value");
			if (url == null || !url.matches("^https?://.+")) {
				return fail(400, "Invalid redirect URL");
			}
			Raw raw = new Raw(302, "text/plain", new byte[0]);
			raw.headers.put("Location", url);
			return raw;
		});
		for (final String pixel : PIXELS) {
			handlers.put(pixel, r -> pixel(pixel, r));
		}
		handlers.put("ad_interval_get", r -> obj("success", 1, "adRules", data.getJSONObject("adRules")));
		handlers.put("notifications", r -> fill(data.getJSONArray("notifications"), r.base, 0));
		handlers.put("ad_tag", r -> new Raw(200, "application/xml", ("<VAST version=\"3.0\"><Ad id=\"1\"><InLine><AdSystem>contentserver</AdSystem>"
				+ "<AdTitle>Placeholder ad</AdTitle><Impression><![CDATA[" + r.base + "/img/ad-impression.gif]]></Impression><Creatives><Creative><Linear>"
				+ "<Duration>00:00:05</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA["
				+ r.base + "/ad.mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>").getBytes(StandardCharsets.UTF_8)));

		executor = Executors.newCachedThreadPool(runnable -> {
			Thread t = new Thread(runnable, "ContentServer");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::serve);
		server.start();
	}

	// ---- data ----

	private static JSONObject loadData() throws IOException {
		Path path = Paths.get("stubs/contentserver/catalog.json");
		String property = System.getProperty("contentserver.data");
		byte[] bytes = null;
		if (Files.isRegularFile(path)) {
			bytes = Files.readAllBytes(path);
		} else if (property != null) {
			bytes = Files.readAllBytes(Paths.get(property));
		} else {
			InputStream in = ContentServer.class.getResourceAsStream("catalog.json");
			if (in != null) {
				bytes = readAll(in);
			}
		}
		if (bytes == null) {
			throw new IOException("No catalog: run from the project folder or set -Dcontentserver.data=<catalog.json>");
		}
		try {
			return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("Bad catalog: " + e.getMessage(), e);
		}
	}

	private void indexData() throws IOException {
		try {
			JSONArray list = data.getJSONArray("items");
			for (int i = 0; i < list.length(); i++) {
				items.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
			}
			Iterator<String> pages = data.getJSONObject("pages").keys();
			while (pages.hasNext()) {
				indexModules(data.getJSONObject("pages").getJSONArray(pages.next()));
			}
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				members.add(new JSONObject(users.getJSONObject(i).toString()));
			}
			Iterator<String> keys = data.getJSONObject("favorites").keys();
			while (keys.hasNext()) {
				String key = keys.next();
				favorites.put(Long.valueOf(key), ints(data.getJSONObject("favorites").getJSONArray(key)));
			}
			keys = data.getJSONObject("watched").keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray entries = data.getJSONObject("watched").getJSONArray(key);
				for (int i = 0; i < entries.length(); i++) {
					JSONObject e = entries.getJSONObject(i);
					watch(Long.parseLong(key), e.getInt("contentId"), e.optInt("videoPositionInSeconds"), gmt().parse(e.getString("lastViewedDate")).getTime());
				}
			}
			keys = data.getJSONObject("comments").keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray list2 = data.getJSONObject("comments").getJSONArray(key);
				List<JSONObject> thread = new ArrayList<>();
				for (int i = 0; i < list2.length(); i++) {
					thread.add(indexComment(list2.getJSONObject(i), Integer.parseInt(key), ""));
				}
				comments.put(Integer.valueOf(key), thread);
			}
		} catch (JSONException | ParseException e) {
			throw new IOException("Bad catalog: " + e.getMessage(), e);
		}
	}

	private void indexModules(JSONArray modules) throws JSONException {
		for (int i = 0; i < modules.length(); i++) {
			JSONObject m = modules.getJSONObject(i);
			modulesById.put(m.optInt("id"), m);
			modulesByUri.put(m.optString("uri"), m);
			if (m.has("modules")) {
				indexModules(m.getJSONArray("modules"));
			}
		}
	}

	private JSONObject indexComment(JSONObject c, int contentId, String parentId) throws JSONException {
		JSONObject copy = new JSONObject(c.toString());
		copy.put("contentId", contentId).put("parentCommentId", parentId);
		nextCommentId = Math.max(nextCommentId, Integer.parseInt(copy.getString("commentId")) + 1);
		JSONArray children = copy.optJSONArray("childComments");
		JSONArray out = new JSONArray();
		for (int i = 0; children != null && i < children.length(); i++) {
			out.put(indexComment(children.getJSONObject(i), contentId, copy.getString("commentId")));
		}
		return copy.put("childComments", out);
	}

	// ---- serving ----

	private void serve(HttpExchange ex) throws IOException {
		Raw out;
		try {
			Req r = parse(ex);
			synchronized (this) {
				requests.add(r.method + " " + ex.getRequestURI());
				r.member = r.token != null ? tokens.get(r.token) : null;
				Handler h = handlers.get(r.name);
				if (h == null) {
					// a resource value without its "?" or "?url=" runs into the path: the longest
					// handler name that starts it takes the rest as its query
					String found = null;
					for (String name : handlers.keySet()) {
						if (r.name.startsWith(name) && (found == null || name.length() > found.length())) {
							found = name;
						}
					}
					if (found != null) {
						String rest = r.name.substring(found.length()).replaceFirst("^[/?]", "");
						if (rest.contains("=")) {
							parseQuery(rest, r.q);
						} else {
							r.q.put("value", decode(rest));
						}
						h = handlers.get(found);
					}
				}
				Object result = h != null ? h.handle(r) : file(r);
				if (result instanceof Raw) {
					out = (Raw) result;
				} else {
					out = new Raw(200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
					if (r.member != null) {
						out.headers.put("X-Defy-Subscription", String.valueOf(r.member.optInt("subscriptionPlanTypeId")));
						out.headers.put("X-Defy-AuthToken", r.token);
					}
				}
			}
		} catch (Exception e) {
			out = new Raw(500, "application/json; charset=utf-8", fail(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, String> header : out.headers.entrySet()) {
			ex.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		ex.getResponseHeaders().set("Content-Type", out.type);
		ex.sendResponseHeaders(out.status, out.body.length == 0 ? -1 : out.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out.body);
		}
	}

	private Req parse(HttpExchange ex) throws IOException, JSONException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.name = ex.getRequestURI().getRawPath().substring(1);
		String host = ex.getRequestHeaders().getFirst("Host");
		r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
		r.token = ex.getRequestHeaders().getFirst("X-Defy-AuthToken");
		parseQuery(ex.getRequestURI().getRawQuery(), r.q);
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.contains("json") && body.startsWith("{")) {
			r.json = new JSONObject(body);
		} else if (type.contains("form")) {
			parseQuery(body, r.q);
		}
		return r;
	}

	private static void parseQuery(String query, Map<String, String> into) throws IOException {
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** Pixel values are sent unencoded: text that does not decode is kept as it is. */
	private static String decode(String text) throws IOException {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** Placeholder files: images, media, share pages (with their DeepLinkUri header) and plain pages. */
	private Object file(Req r) throws Exception {
		String path = r.name.replaceAll("[?#].*$", "").toLowerCase(Locale.US);
		if (path.matches("(img/.*|.*\\.(png|jpe?g|gif|webp))")) {
			Matcher size = Pattern.compile("(\\d{1,4})x(\\d{1,4})\\.[a-z]+$").matcher(path);
			boolean sized = size.find();
			int w = sized ? Math.min(1280, Integer.parseInt(size.group(1))) : 320;
			int h = sized ? Math.min(1280, Integer.parseInt(size.group(2))) : 180;
			return new Raw(200, "image/png", png(Math.max(1, w), Math.max(1, h), 0x404040 | (path.hashCode() & 0x7F7F7F)));
		} else if (path.endsWith(".m3u8")) {
			return new Raw(200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n"
					+ r.base + "/media/segment.ts\n" + (path.contains("live") ? "" : "#EXT-X-ENDLIST\n")).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".ts")) {
			byte[] ts = new byte[188 * 4];
			Arrays.fill(ts, (byte) 0xFF);
			for (int i = 0; i < ts.length; i += 188) {
				ts[i] = 0x47;
				ts[i + 1] = 0x1F;
				ts[i + 3] = 0x10;
			}
			return new Raw(200, "video/mp2t", ts);
		} else if (path.endsWith(".mp3")) {
			return new Raw(200, "audio/mpeg", new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, -1, -5, -112, 0, 0, 0, 0, 0});
		} else if (path.endsWith(".mp4") || path.startsWith("media/")) {
			return new Raw(200, "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
					0, 0, 0, 8, 'f', 'r', 'e', 'e'});
		} else if (path.startsWith("share/")) {
			Raw page = html(r.name, "<p>Open this page in the app.</p>");
			page.headers.put("DeepLinkUri", r.name.substring("share/".length()));
			return page;
		} else if (path.startsWith("legal/")) {
			String html = data.getJSONObject("legal").optString(path.replaceAll("^legal/|\\.html$", ""), null);
			return html != null ? html("Legal", html) : new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("about.html")) {
			return html("About", "<p>A small catalogue served on this machine.</p>");
		}
		return new Raw(404, "text/plain", ("Not found: /" + r.name).getBytes(StandardCharsets.UTF_8));
	}

	private static Raw html(String title, String body) {
		return new Raw(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	// ---- pages and modules ----

	private Object page(Req r) throws JSONException {
		String uri = String.valueOf(r.p("uri"));
		JSONArray modules = data.getJSONObject("pages").optJSONArray(uri);
		JSONArray out = new JSONArray();
		if (modules != null) {
			for (int i = 0; i < modules.length(); i++) {
				out.put(module(modules.getJSONObject(i), r));
			}
			return ok(obj("modules", out));
		}
		JSONObject item = items.get(contentId(uri));
		if (item == null) {
			return fail(404, "Page not found");
		}
		// a content page: the content, what comes next in the feed it was opened from, related,
		// comments and the rest of the feed (or the playlist's children)
		int id = item.getInt("id");
		int type = item.optInt("contentType");
		String source = r.p("sourceUri");
		List<Integer> feed = source != null ? listFor(source, 0) : new ArrayList<Integer>();
		int at = feed.indexOf(id);
		out.put(module(obj("name", item.optString("title"), "uri", uri, "viewName", "current content", "items", new JSONArray().put(id)), r));
		if (at >= 0 && at + 1 < feed.size()) {
			out.put(module(obj("name", "Up next", "uri", source, "viewName", "next content", "items", new JSONArray().put(feed.get(at + 1))), r));
		}
		List<Integer> related = related(item);
		if (!related.isEmpty()) {
			out.put(module(obj("name", "Related", "uri", uri, "viewName", "related button", "items", new JSONArray(related)), r));
		}
		if (type == 1 || type == 3 || type == 8 || type == 11) {
			out.put(module(obj("name", "Comments", "uri", uri, "viewName", "comments button"), r));
		}
		List<Integer> next = type == 4 ? ints(item.optJSONArray("children")) : at >= 0 ? feed.subList(at + 1, feed.size()) : new ArrayList<Integer>();
		if (!next.isEmpty()) {
			out.put(module(obj("name", "Next", "uri", type == 4 ? uri : source, "viewName", "next content list", "items", new JSONArray(next)), r));
		}
		return ok(obj("modules", out));
	}

	private JSONObject module(JSONObject m, Req r) throws JSONException {
		String view = m.optString("viewName");
		JSONObject o = obj("id", m.optInt("id"), "name", m.optString("name"), "uri", m.optString("uri"), "viewName", view,
				"isFollowable", m.optBoolean("isFollowable"), "assets", fill(m.has("assets") ? m.getJSONArray("assets") : new JSONArray(), r.base, 0));
		List<Integer> ids = ints(m.optJSONArray("items"));
		if (view.equals("collection")) {
			JSONArray inner = new JSONArray();
			for (int i = 0; i < m.getJSONArray("modules").length(); i++) {
				inner.put(module(m.getJSONArray("modules").getJSONObject(i), r));
			}
			o.put("modules", inner);
		} else if (view.equals("current content") || view.equals("next content")) {
			o.put("currentContent", content(ids.get(0), r, 0));
		} else if (!ids.isEmpty()) {
			int count = view.contains("content list") || view.equals("related button") ? m.optInt("itemCount", 6) : 1;
			o.put("contentList", contents(ids.subList(0, Math.min(count, ids.size())), r));
			o.put("contentTotalCount", ids.size()).put("contentRemainingAmt", Math.max(0, ids.size() - count));
			o.put("pageModule", obj("pageModuleOptions", obj("itemCount", count)));
		}
		return o;
	}

	/** The content ids a module, page, playlist (its children) or other content (its related items) lists. */
	private List<Integer> listFor(String uri, int moduleId) {
		JSONObject m = modulesById.get(moduleId);
		m = m != null ? m : modulesByUri.get(uri);
		if (m != null) {
			return ints(m.optJSONArray("items"));
		}
		JSONArray page = data.optJSONObject("pages").optJSONArray(uri);
		List<Integer> last = new ArrayList<>();
		for (int i = 0; page != null && i < page.length(); i++) {
			if (page.optJSONObject(i).optString("viewName").equals("content list")) {
				last = ints(page.optJSONObject(i).optJSONArray("items"));
			}
		}
		JSONObject item = page == null ? items.get(contentId(uri)) : null;
		if (item != null) {
			return item.optInt("contentType") == 4 ? ints(item.optJSONArray("children")) : related(item);
		}
		return last;
	}

	private List<Integer> related(JSONObject item) {
		if (item.has("related")) {
			return ints(item.optJSONArray("related"));
		}
		List<Integer> same = new ArrayList<>();
		for (JSONObject other : items.values()) {
			if (other != item && other.optInt("contentType") == item.optInt("contentType") && same.size() < 6) {
				same.add(other.optInt("id"));
			}
		}
		return same;
	}

	private Object modulePage(Req r) throws JSONException {
		List<Integer> list = listFor(String.valueOf(r.p("uri")), r.i("pageModuleId", 0));
		int size = Math.max(1, r.i("pageSize", 10));
		int last = r.i("lastContentId", 0);
		int from = last > 0 ? list.indexOf(last) + 1 : (Math.max(1, r.i("pageNumber", 1)) - 1) * size;
		List<Integer> page = slice(list, from, size);
		return ok(obj("contentList", contents(page, r), "contentRemainingAmt", Math.max(0, list.size() - from - page.size())));
	}

	// ---- content ----

	private Object detail(Req r, int type) throws JSONException {
		int id = r.json != null ? r.json.optInt("id") : r.i("id", 0);
		JSONObject item = items.get(id);
		if (item == null || item.optInt("contentType") != type) {
			return fail(404, "Content not found");
		}
		return ok(content(id, r, 0));
	}

	private JSONArray contents(List<Integer> ids, Req r) throws JSONException {
		JSONArray out = new JSONArray();
		for (int id : ids) {
			JSONObject c = content(id, r, 1);
			if (c != null) {
				out.put(c);
			}
		}
		return out;
	}

	/** The item as the API sends it, with the counts and the member's state filled in. */
	private JSONObject content(int id, Req r, int depth) throws JSONException {
		JSONObject item = items.get(id);
		if (item == null) {
			return null;
		}
		int type = item.optInt("contentType");
		JSONObject o = (JSONObject) fill(item, r.base, id);
		for (String internal : new String[] {"children", "related", "relatedPolls", "sections"}) {
			o.remove(internal);
		}
		String label = type > 0 && type < TYPE_LABELS.length && TYPE_LABELS[type] != null ? TYPE_LABELS[type].toLowerCase(Locale.US) : "content";
		if (type == 1 && !o.has("hlsUri") && !o.has("playbackUrl") && !o.has("thirdPartyUniqueId") && !o.has("mediaFiles")) {
			JSONObject media = (JSONObject) fill(data.getJSONObject("mediaTemplate"), r.base, id);
			for (Iterator<String> keys = media.keys(); keys.hasNext(); ) {
				String key = keys.next();
				o.put(key, media.get(key));
			}
		}
		if (!o.has("uri")) {
			o.put("uri", label + "/id-" + id);
		}
		if (!o.has("shareUrl")) {
			o.put("shareUrl", r.base + "/share/" + label + "/" + id);
		}
		if (!o.has("defaultThumbnail")) {
			o.put("defaultThumbnail", obj("url", r.base + "/img/thumb-" + id + "_640x360.jpg"));
		}
		o.put("viewCount", item.optInt("viewCount") + (views.containsKey(id) ? views.get(id) : 0));
		o.put("commentCount", countComments(comments.get(id)));
		Long memberId = r.member != null ? r.member.optLong("memberId") : null;
		for (JSONObject w : memberId != null && watched.containsKey(memberId) ? watched.get(memberId) : Collections.<JSONObject>emptyList()) {
			if (w.optInt("contentId") == id) {
				o.put("memberLastWatch", obj("videoPositionInSeconds", w.optInt("videoPositionInSeconds")));
			}
		}
		JSONObject preview = o.optJSONObject("freePreviewView");
		int remaining = 0;
		if (preview != null) {
			Integer used = previewsUsed.get(memberKey(r.member) + ":" + id);
			remaining = Math.max(0, preview.optInt("freePreviewViewCount") - (used != null ? used : 0));
			preview.put("remainingFreePreviewViewCount", remaining);
		}
		if (!entitled(r.member, item) && remaining == 0) {
			// premium media go only to members whose plan reaches the level, or with a free preview left
			for (String key : MEDIA_KEYS) {
				o.remove(key);
			}
		}
		if (type == 12) {
			int total = 0;
			JSONArray options = o.getJSONArray("pollOptions");
			for (int i = 0; i < options.length(); i++) {
				JSONObject option = options.getJSONObject(i);
				Integer counted = votes.get(option.getInt("optionId"));
				option.put("total", option.optInt("total") + (counted != null ? counted : 0));
				total += option.getInt("total");
			}
			o.put("totalVotes", total);
			Integer selected = memberId != null && memberVotes.containsKey(memberId) ? memberVotes.get(memberId).get(id) : null;
			if (selected != null) {
				o.put("selectedResponseOptionId", selected);
			}
		}
		List<Integer> children = ints(item.optJSONArray("children"));
		if (!children.isEmpty()) {
			o.put("childrenCount", children.size());
			if (depth < 2) {
				JSONArray list = new JSONArray();
				for (int child : children) {
					list.put(content(child, r, depth + 1));
				}
				o.put(type == 3 ? "images" : "contents", list);
			}
		}
		if (depth == 0 && item.has("sections")) {
			JSONArray sections = new JSONArray();
			for (int i = 0; i < item.getJSONArray("sections").length(); i++) {
				JSONObject s = item.getJSONArray("sections").getJSONObject(i);
				sections.put(obj("htmlContent", s.optString("html"), "content", s.has("contentId") ? content(s.getInt("contentId"), r, 1) : null));
			}
			o.put("articleSections", sections);
		}
		if (depth == 0 && (type == 1 || type == 11)) {
			JSONArray relations = new JSONArray();
			for (int rid : related(item)) {
				JSONObject other = items.get(rid);
				if (other != null) {
					relations.put(obj("relatedToContentId", rid, "relatedToContentTypeString", TYPE_LABELS[other.optInt("contentType")],
							"relatedToTitle", other.optString("title"), "relationType", 1, "content", content(rid, r, 1)));
				}
			}
			JSONArray polls = item.optJSONArray("relatedPolls");
			for (int i = 0; polls != null && i < polls.length(); i++) {
				int pid = polls.getJSONObject(i).getInt("id");
				relations.put(obj("relatedToContentId", pid, "relatedToContentTypeString", "Poll", "relationType", 1,
						"relatedPollEventTime", polls.getJSONObject(i).optInt("time"), "content", content(pid, r, 1)));
			}
			o.put("contentRelations", relations);
		}
		return o;
	}

	private static boolean entitled(JSONObject member, JSONObject item) {
		return !item.optBoolean("isPremium") || (member != null && member.optInt("subscriptionPlanTypeId") >= item.optInt("minimumSubscriptionLevel"));
	}

	private static String memberKey(JSONObject member) {
		return member != null ? String.valueOf(member.optLong("memberId")) : "anonymous";
	}

	private static int contentId(String uri) {
		Matcher m = CONTENT_URI.matcher(String.valueOf(uri));
		return m.matches() ? Integer.parseInt(m.group(1)) : 0;
	}

	// ---- search and slugs ----

	private Object search(Req r) throws JSONException {
		JSONObject req = String.valueOf(r.p("apiRequestJson")).startsWith("{") ? new JSONObject(r.p("apiRequestJson")) : new JSONObject();
		String query = req.optString("q").trim().toLowerCase(Locale.US);
		List<String> types = new ArrayList<>();
		for (int i = 0; req.optJSONArray("contentTypes") != null && i < req.getJSONArray("contentTypes").length(); i++) {
			types.add(req.getJSONArray("contentTypes").getString(i).toLowerCase(Locale.US));
		}
		List<Integer> found = new ArrayList<>();
		for (JSONObject item : items.values()) {
			String label = String.valueOf(TYPE_LABELS[item.optInt("contentType")]).toLowerCase(Locale.US);
			String text = (item.optString("title") + "\n" + item.optString("description")).toLowerCase(Locale.US);
			if (!query.isEmpty() && text.contains(query) && (types.isEmpty() || types.contains(label))) {
				found.add(item.optInt("id"));
			}
		}
		int size = Math.max(1, req.optInt("pageSize", 20));
		List<Integer> page = slice(found, (Math.max(1, req.optInt("pageNumber", 1)) - 1) * size, size);
		return obj("success", 1, "total", found.size(), "data", contents(page, r));
	}

	private Object slug(Req r) throws JSONException {
		JSONObject req = String.valueOf(r.p("apiRequestJson")).startsWith("{") ? new JSONObject(r.p("apiRequestJson")) : new JSONObject();
		JSONArray ids = data.getJSONObject("slugs").optJSONArray(req.optString("slug"));
		if (ids == null) {
			return fail(404, "Unknown slug");
		}
		int size = Math.max(1, req.optInt("pageSize", 4));
		return ok(contents(slice(ints(ids), (Math.max(1, req.optInt("pageNumber", 1)) - 1) * size, size), r));
	}

	// ---- comments ----

	private Object commentPage(Req r) throws JSONException {
		List<JSONObject> thread = comments.containsKey(r.i("contentId", 0)) ? comments.get(r.i("contentId", 0)) : Collections.<JSONObject>emptyList();
		int size = Math.max(1, r.i("pageSize", 20));
		return ok(obj("totalCountWithChildren", countComments(thread), "totalCount", thread.size(),
				"comments", fill(new JSONArray(slice(thread, (Math.max(1, r.i("pageNumber", 1)) - 1) * size, size)), r.base, 0)));
	}

	private Object postComment(Req r) throws JSONException {
		int id = r.i("contentId", 0);
		String text = r.json != null ? r.json.optString("comment").trim() : "";
		if (r.member == null) {
			return fail(401, "Sign in to comment");
		} else if (!items.containsKey(id)) {
			return fail(404, "Content not found");
		} else if (text.isEmpty()) {
			return fail(400, "Empty comment");
		}
		JSONObject c = obj("commentId", String.valueOf(nextCommentId++), "parentCommentId", "", "contentId", id, "authorName", r.member.optString("username"),
				"avatarUrl", fill(r.member.optString("avatarUrl"), r.base, 0), "body", text, "createdAt", local().format(new Date()), "childComments", new JSONArray());
		if (!comments.containsKey(id)) {
			comments.put(id, new ArrayList<JSONObject>());
		}
		comments.get(id).add(0, c);
		return ok(c);
	}

	private static int countComments(List<JSONObject> thread) {
		int count = 0;
		for (JSONObject c : thread != null ? thread : Collections.<JSONObject>emptyList()) {
			JSONArray children = c.optJSONArray("childComments");
			count += 1 + (children != null ? children.length() : 0);
		}
		return count;
	}

	// ---- favourites and watched history ----

	private Object favoritePage(Req r) throws JSONException {
		if (r.member == null) {
			return fail(401, "Not signed in");
		}
		int size = Math.max(1, r.i("pageSize", 20));
		return ok(contents(slice(favoritesOf(r.member), (Math.max(1, r.i("pageNumber", 1)) - 1) * size, size), r));
	}

	private Object favorite(Req r, boolean add) {
		Integer id = r.i("contentId", 0);
		if (r.member == null) {
			return fail(401, "Not signed in");
		} else if (add && !items.containsKey(id)) {
			return fail(404, "Content not found");
		}
		List<Integer> list = favoritesOf(r.member);
		list.remove(id);
		if (add) {
			list.add(0, id);
		}
		return obj("success", 1);
	}

	private List<Integer> favoritesOf(JSONObject member) {
		long memberId = member.optLong("memberId");
		if (!favorites.containsKey(memberId)) {
			favorites.put(memberId, new ArrayList<Integer>());
		}
		return favorites.get(memberId);
	}

	private Object watchedPage(Req r) throws JSONException {
		if (r.member == null) {
			return fail(401, "Not signed in");
		}
		List<String> types = r.p("contentTypes") != null && !r.p("contentTypes").isEmpty() ? Arrays.asList(r.p("contentTypes").split(",")) : null;
		List<JSONObject> kept = new ArrayList<>();
		for (JSONObject w : watched.containsKey(r.member.optLong("memberId")) ? watched.get(r.member.optLong("memberId")) : Collections.<JSONObject>emptyList()) {
			JSONObject item = items.get(w.optInt("contentId"));
			if (item != null && (types == null || types.contains(String.valueOf(item.optInt("contentType"))))) {
				kept.add(w);
			}
		}
		int size = Math.max(1, r.i("pageSize", 20));
		JSONArray out = new JSONArray();
		for (JSONObject w : slice(kept, (Math.max(1, r.i("pageNumber", 1)) - 1) * size, size)) {
			JSONObject c = content(w.optInt("contentId"), r, 1);
			c.put("watched", obj("childContentId", 0, "lastViewedDate", gmt().format(new Date(w.optLong("lastViewed"))),
					"videoPositionInSeconds", w.optInt("videoPositionInSeconds"), "contentType", c.optInt("contentType"), "contentSiteId", 0));
			out.put(c);
		}
		return ok(obj("contents", out));
	}

	private Object deleteWatched(Req r, boolean all) {
		if (r.member == null) {
			return fail(401, "Not signed in");
		}
		List<JSONObject> list = watched.containsKey(r.member.optLong("memberId")) ? watched.get(r.member.optLong("memberId")) : new ArrayList<JSONObject>();
		String ids = "," + (r.json != null ? r.json.optString("contentIds") : String.valueOf(r.p("contentIds"))).replace(" ", "") + ",";
		for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
			JSONObject w = it.next();
			if (all || ids.contains("," + w.optInt("contentId") + ",")) {
				it.remove();
			}
		}
		return ok(new JSONObject());
	}

	/** Records that a member watched content up to a position; the newest entry comes first. */
	private void watch(long memberId, int contentId, int position, long when) {
		if (!watched.containsKey(memberId)) {
			watched.put(memberId, new ArrayList<JSONObject>());
		}
		List<JSONObject> list = watched.get(memberId);
		for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
			if (it.next().optInt("contentId") == contentId) {
				it.remove();
			}
		}
		list.add(0, obj("contentId", contentId, "videoPositionInSeconds", position, "lastViewed", when));
	}

	// ---- accounts ----

	private Object login(Req r) {
		JSONObject m = null;
		if (r.name.startsWith("api_login_facebook")) {
			m = findMember("facebookToken", r.p("accessToken"));
			if (m == null) {
				return fail(403, "No account is linked to this Facebook login");
			}
		} else {
			m = findMember("username", r.p("username"));
			m = m != null ? m : findMember("email", r.p("username"));
			if (m == null || !m.optString("password").equals(r.p("password"))) {
				return fail(1501, "Wrong username or password");
			}
		}
		if (!m.optBoolean("verified", true)) {
			return fail(1502, "Please verify your e-mail address first");
		}
		return ok(session(m, r));
	}

	private Object register(Req r) throws JSONException {
		String username = String.valueOf(r.p("username")).trim(), email = String.valueOf(r.p("email")).trim(), password = String.valueOf(r.p("password"));
		if (!USERNAME.matcher(username).matches()) {
			return fail(1510, "Usernames have 3 to 30 letters, digits, dots, dashes or underscores");
		} else if (!EMAIL.matcher(email).matches()) {
			return fail(1511, "Please enter a valid e-mail address");
		} else if (password.length() < 6) {
			return fail(1512, "Passwords have at least 6 characters");
		} else if (r.p("dob") != null && !r.p("dob").isEmpty()) {
			try {
				SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				day.setLenient(false);
				if (day.parse(r.p("dob")).after(new Date(System.currentTimeMillis() - 13L * 365 * 24 * 3600 * 1000))) {
					return fail(1513, "You must be at least 13 years old");
				}
			} catch (ParseException e) {
				return fail(1514, "Invalid date of birth");
			}
		}
		if (findMember("username", username) != null) {
			return fail(1520, "This username is taken");
		} else if (findMember("email", email) != null) {
			return fail(1521, "This e-mail address is already registered");
		}
		long memberId = 1000;
		for (JSONObject m : members) {
			memberId = Math.max(memberId, m.optLong("memberId"));
		}
		JSONObject m = obj("memberId", memberId + 1, "username", username, "email", email, "password", password, "avatarUrl", "{base}/img/avatar-" + (memberId + 1) + ".png",
				"subscriptionPlanTypeId", 5, "uuid", r.p("uuid"), "dob", r.p("dob"));
		members.add(m);
		return ok(session(m, r));
	}

	private JSONObject findMember(String key, String value) {
		for (JSONObject m : members) {
			if (value != null && !value.isEmpty() && m.optString(key).equalsIgnoreCase(value.trim())) {
				return m;
			}
		}
		return null;
	}

	private JSONObject session(JSONObject m, Req r) {
		String token = "t" + m.optLong("memberId") + "-" + UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, m);
		JSONObject out = account(m, token);
		for (String key : new String[] {"memberId", "username", "email", "avatarUrl", "subscriptionEndDate"}) {
			put(out, key, fill(m.opt(key), r.base, 0));
		}
		return out;
	}

	private static JSONObject account(JSONObject m, String token) {
		return obj("subscriptionPlanTypeId", m != null ? m.optInt("subscriptionPlanTypeId") : 0, "token", token != null ? token : "");
	}

	private Object reset(Req r, boolean plain) {
		String email = r.p("email") != null ? r.p("email") : r.p("value");
		boolean known = email != null && findMember("email", email) != null;
		if (known) {
			resetRequests.add(email.trim());
		}
		if (plain) {
			return obj("success", known);
		}
		return known ? obj("success", 1) : fail(1530, "No account uses this e-mail address");
	}

	private Object syncPurchase(Req r) {
		// the store purchase cannot be checked here, so the member's plan stays what it was
		Map<String, String> sync = new HashMap<>(r.q);
		sync.put("memberId", memberKey(r.member));
		purchaseSyncs.add(sync);
		return ok(account(r.member, r.member != null ? r.token : null));
	}

	/** Twitter's follow (POST /1.1/friendships/create.json?screen_name=): answers the followed user. */
	private Object follow(Req r) {
		String name = r.p("screen_name");
		// Twitter's real friendships/create needs an OAuth-signed request made for the signed-in
		// user, and it also accepts user_id in place of screen_name. This stub checks no signature
		// or user and accepts only screen_name.
		if (!"POST".equals(r.method) || name == null || name.isEmpty()) {
			return new Raw(400, "application/json; charset=utf-8", fail(400, "A POST with screen_name is needed").toString().getBytes(StandardCharsets.UTF_8));
		}
		// Twitter answers a successful follow with the full user object of the followed account.
		// This stub sends back only the screen_name it was given and following set to true.
		return obj("screen_name", name, "following", true);
	}

	/** Zendesk's new request (POST /zendesk/api/v2/requests.json, {"request": {...}}): records the ticket, answers it with its id. */
	private Object ticket(Req r) throws JSONException {
		JSONObject request = r.json != null ? r.json.optJSONObject("request") : null;
		if (!"POST".equals(r.method) || request == null) {
			return new Raw(422, "application/json; charset=utf-8", fail(422, "A POST with a request is needed").toString().getBytes(StandardCharsets.UTF_8));
		}
		// Zendesk's real endpoint answers with the request as it stored it, including fields it
		// sets itself, such as status and timestamps. This stub stores the posted request as it
		// came and adds only an id, numbered from 1 in order of arrival.
		tickets.add(request.put("id", tickets.size() + 1));
		return new Raw(201, "application/json; charset=utf-8", obj("request", request).toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- polls ----

	private Object vote(Req r) throws JSONException {
		int pollId = r.i("contentID", r.i("contentId", 0));
		int optionId = r.i("optionId", 0);
		JSONObject poll = items.get(pollId);
		if (poll == null || poll.optInt("contentType") != 12) {
			return fail(404, "Poll not found");
		}
		boolean known = false;
		for (int i = 0; i < poll.getJSONArray("pollOptions").length(); i++) {
			known |= poll.getJSONArray("pollOptions").getJSONObject(i).optInt("optionId") == optionId;
		}
		if (!known) {
			return fail(400, "Unknown option");
		} else if (!poll.optBoolean("isPollOpen", true)) {
			return fail(1701, "This poll is closed");
		}
		if (r.member != null) {
			long memberId = r.member.optLong("memberId");
			if (!memberVotes.containsKey(memberId)) {
				memberVotes.put(memberId, new HashMap<Integer, Integer>());
			}
			Integer previous = memberVotes.get(memberId).put(pollId, optionId);
			if (previous != null) {
				votes.put(previous, votes.get(previous) - 1);
			}
		}
		votes.put(optionId, votes.containsKey(optionId) ? votes.get(optionId) + 1 : 1);
		return ok(content(pollId, r, 0));
	}

	private Object memberDetails(Req r) {
		if (r.member == null) {
			return fail(401, "Not signed in");
		}
		JSONArray voted = new JSONArray();
		Map<Integer, Integer> mine = memberVotes.containsKey(r.member.optLong("memberId")) ? memberVotes.get(r.member.optLong("memberId")) : new HashMap<Integer, Integer>();
		for (String id : String.valueOf(r.p("contentIds")).split(",")) {
			Integer option = mine.get(id.trim().matches("\\d+") ? Integer.valueOf(id.trim()) : -1);
			if (option != null) {
				voted.put(obj("Item1", Integer.valueOf(id.trim()), "Item2", option));
			}
		}
		return ok(obj("memberContentDetail", obj("pollVoted", voted)));
	}

	// ---- pixels ----

	private Object pixel(String name, Req r) {
		Map<String, String> pixel = new LinkedHashMap<>(r.q);
		pixel.put("pixel", name);
		pixels.add(pixel);
		int contentId = r.i("c", 0);
		if (name.equals("api_stats_pixel") && items.containsKey(contentId)) {
			views.put(contentId, views.containsKey(contentId) ? views.get(contentId) + 1 : 1);
			JSONObject member = findMember("memberId", r.p("u"));
			if (member != null) {
				watch(member.optLong("memberId"), contentId, r.i("pos", r.i("resume", 0)), System.currentTimeMillis());
			}
			// a free preview of premium media is used up by each view that starts without the plan for it
			JSONObject item = items.get(contentId);
			String key = memberKey(member) + ":" + contentId;
			if ("vw".equals(r.p("event")) && r.i("pos", 0) == 0 && !entitled(member, item) && item.has("freePreviewView")) {
				previewsUsed.put(key, previewsUsed.containsKey(key) ? previewsUsed.get(key) + 1 : 1);
			}
		}
		return new Raw(200, "image/gif", GIF);
	}

	// ---- read access for tests ----

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	/** Each pixel's query fields, plus "pixel": the resource name it was sent to. */
	public synchronized List<Map<String, String>> pixels() {
		return new ArrayList<>(pixels);
	}

	public synchronized List<JSONObject> notificationStates() {
		return new ArrayList<>(notificationStates);
	}

	public synchronized List<String> resetRequests() {
		return new ArrayList<>(resetRequests);
	}

	public synchronized List<Map<String, String>> purchaseSyncs() {
		return new ArrayList<>(purchaseSyncs);
	}

	/** The Zendesk tickets received, in order: subject, comment.body, requester.email, custom_fields. */
	public synchronized List<JSONObject> tickets() {
		return new ArrayList<>(tickets);
	}

	/** "METHOD /path?query" of every request, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** The member's favourite content ids, newest first. */
	public synchronized List<Integer> favorites(long memberId) {
		return favorites.containsKey(memberId) ? new ArrayList<>(favorites.get(memberId)) : new ArrayList<Integer>();
	}

	/** The member's watched entries {contentId, videoPositionInSeconds, lastViewed}, newest first. */
	public synchronized List<JSONObject> watched(long memberId) {
		return watched.containsKey(memberId) ? new ArrayList<>(watched.get(memberId)) : new ArrayList<JSONObject>();
	}

	/** The top-level comments on a content item (replies in childComments), newest first. */
	public synchronized List<JSONObject> comments(int contentId) {
		return comments.containsKey(contentId) ? new ArrayList<>(comments.get(contentId)) : new ArrayList<JSONObject>();
	}

	/** Votes this server has counted for a poll option (the catalogue's starting totals not included). */
	public synchronized int votes(int optionId) {
		return votes.containsKey(optionId) ? votes.get(optionId) : 0;
	}

	/** The member with this username or e-mail address (registered ones included), or null. */
	public synchronized JSONObject member(String usernameOrEmail) {
		JSONObject m = findMember("username", usernameOrEmail);
		return m != null ? m : findMember("email", usernameOrEmail);
	}

	/** The catalogue as read from the data file. */
	public JSONObject catalog() {
		return data;
	}

	// ---- helpers ----

	private static JSONObject ok(Object data) {
		return obj("success", 1, "data", data);
	}

	private static JSONObject fail(int code, String text) {
		return obj("success", 0, "messages", new JSONArray().put(obj("code", code, "text", text)));
	}

	private static JSONObject obj(Object... pairs) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			put(o, (String) pairs[i], pairs[i + 1]);
		}
		return o;
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A deep copy with {base} and {id} filled in. */
	private static Object fill(Object value, String base, int id) {
		if (value instanceof JSONObject) {
			JSONObject copy = new JSONObject();
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
				String key = keys.next();
				put(copy, key, fill(((JSONObject) value).opt(key), base, id));
			}
			return copy;
		} else if (value instanceof JSONArray) {
			JSONArray copy = new JSONArray();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				copy.put(fill(((JSONArray) value).opt(i), base, id));
			}
			return copy;
		} else if (value instanceof String) {
			return ((String) value).replace("{base}", base).replace("{id}", String.valueOf(id));
		}
		return value;
	}

	private static List<Integer> ints(JSONArray array) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			out.add(array.optInt(i));
		}
		return out;
	}

	private static <T> List<T> slice(List<T> list, int from, int size) {
		from = Math.max(0, Math.min(from, list.size()));
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
	}

	private static SimpleDateFormat gmt() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	private static SimpleDateFormat local() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** A solid RGB PNG. */
	private static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream pixelsOut = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixelsOut)) {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) {
				deflate.write(row);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(header);
		d.writeInt(w);
		d.writeInt(h);
		d.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixelsOut.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(body.length);
		byte[] typed = new byte[4 + body.length];
		System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typed, 0, 4);
		System.arraycopy(body, 0, typed, 4, body.length);
		CRC32 crc = new CRC32();
		crc.update(typed);
		d.write(typed);
		d.writeInt((int) crc.getValue());
	}
}
