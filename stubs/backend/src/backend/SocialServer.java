/*
 * Stand-in for the social server that the app talks to; it answers every servlet/... endpoint that
 * the app calls from a JSON store (stubs/backend/data.json or the file named by -Dsocial.data):
 * it filters and looks up records, checks the basic-auth login, draws plain images and writes
 * registrations, users, questions and visits back to that file.
 * Run: java -cp <android-all jar>:<classes> backend.SocialServer [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps the whole store in memory and serves it over HTTP. start must run before
 * baseUrl or stop, because only start sets the server field. handle is synchronized, so requests
 * are answered one at a time and never change the store or write the file at the same time.
 */
public class SocialServer {
	static {
		// The static block runs before any instance exists, so the AWT colour and image classes
		// used by image() work without a display.
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * The server receives every path under this prefix, and dispatch cuts it off, so
	 * "/web/servlet/catalog/item" becomes "catalog/item". baseUrl plus "servlet/" gives this same
	 * prefix.
	 */
	private static final String CONTEXT = "/web/servlet/";

	private final File dataFile;
	/**
	 * Each top-level key is a table name that maps to an array of records. Writes change these
	 * records in place, and save then writes the whole object back to dataFile.
	 */
	private final JSONObject store;
	private HttpServer server;

	/**
	 * Loads the store from the given JSON file.
	 */
	public SocialServer(File dataFile) throws IOException, JSONException {
		this.dataFile = dataFile;
		// The whole file is read as UTF-8. Text that is not a JSON object makes the constructor
		// throw.
		this.store = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Listens on 127.0.0.1 only; port 0 takes a free port.
	 * @return the port listened on.
	 */
	public int start(int port) throws IOException {
		// A backlog of 0 lets the system choose its default queue length.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(CONTEXT, this::handle);
		server.start();
		// This returns the port actually bound, so with port 0 it gives the free port the system
		// chose.
		return server.getAddress().getPort();
	}

	/**
	 * The base URL for the app's social.server property.
	 */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/web/";
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	/**
	 * The live store, for tests.
	 */
	public JSONObject store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		// With no argument the port is 8080. A non-numeric argument throws NumberFormatException
		// before anything starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SocialServer socialServer = new SocialServer(new File(System.getProperty("social.data", "stubs/backend/data.json")));
		socialServer.start(port);
		System.out.println(socialServer.baseUrl());
	}

	/**
	 * Answers one request with JSON, a PNG or an error status.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		// A Failure keeps its own status and code. Any other exception is printed and becomes 500
		// with SERVER_ERROR. For example, a GET missing "id" fails in intParam and becomes a 500.
		int status = 200;
		Object reply;
		try {
			reply = dispatch(exchange);
		} catch (Failure f) {
			status = f.status;
			reply = error(f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			reply = error("SERVER_ERROR");
		}
		byte[] bytes;
		// Only image() returns a byte array. Every other endpoint returns a JSONObject, whose text
		// becomes the body.
		if (reply instanceof byte[]) {
			bytes = (byte[]) reply;
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		// The length is known before sending, so the response has a fixed length. Error replies
		// send their JSON body with the error status.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Picks the endpoint by path and action: the "action" query parameter, or the body's for a POST.
	 */
	private Object dispatch(HttpExchange exchange) throws Exception {
		// For example, "/web/servlet/api/user" leaves "api/user".
		String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
		JSONObject body = null;
		String action = q.get("action");
		// For a POST the body's action replaces the query's. A missing action reads as "", so the
		// key becomes "path?" and ends in 404. A GET without an action gives "path?null", which
		// also ends in 404.
		if ("POST".equals(exchange.getRequestMethod())) {
			body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			action = body.optString("action");
		}
		// The path and action together pick the case. For example, GET
		// catalog/item?action=list&id=5&search=bril gives "catalog/item?list", and because
		// "search" is present it goes to searchItems.
		switch (path + "?" + action) {
		case "companyinfo?get": return companyInfo(intParam(q, "id"));
		case "branchinfo?get": return found(byId("branches", intParam(q, "id")));
		case "mediarelation?list": return mediaRelations(q.get("nativeType"), intParam(q, "nativeId"));
		case "media?image": return image(intParam(q, "id"), intParam(q, "width"), intParam(q, "height"));
		case "catalog/category?all": return categories(intParam(q, "id"));
		// When there is no search text, nativeId is taken as the category id.
		case "catalog/item?list": return q.containsKey("search") ? searchItems(intParam(q, "id"), q.get("search"))
				: categoryItems(intParam(q, "id"), intParam(q, "nativeId"));
		// The single-item answer adds "chapters", which the list answers leave out.
		case "catalog/item?get": return pick(found(byId("items", intParam(q, "id"))), "id", "name", "description", "price", "chapters");
		case "catalog/item?list-with-location": return locatedItems(intParam(q, "id"));
		case "history?song": return songs(intParam(q, "id"), q.get("date"));
		case "information?list": return information(q.get("type"), intParam(q, "id"));
		case "information?get": return pick(found(byId("information", intParam(q, "id"))), "id", "description", "text", "imageId", "date");
		// The api/message, api/receipt and api/washcard cases check the Authorization header
		// through authUser. The api/user cases instead check the auth object inside the POST body
		// through checkedUser.
		case "api/message?list": return messages(authUser(exchange));
		case "api/user?login": return login(body.getJSONObject("auth"));
		// No session is kept, so logging out only answers ok.
		case "api/user?logout": return ok();
		case "api/user?register": return register(body);
		case "api/user?update": return update(body);
		case "api/user?profile": return profile(body);
		case "registration?register": return registerDevice(body);
		case "registration?unregister": return unregisterDevice(body);
		case "beacon?info": return beaconInfo(intParam(q, "id"));
		case "question?list": return questions(q.get("deviceId"), intParam(q, "id"));
		case "question?ask": return ask(body);
		case "top50?list": return top50(intParam(q, "id"));
		case "top50?get": return pick(found(byId("top50", intParam(q, "id"))), "id", "position", "title", "artist");
		case "api/receipt?list": return receipts(authUser(exchange));
		case "api/receipt?get": return receipt(authUser(exchange), intParam(q, "id"));
		case "api/washcard?get": return washcard(authUser(exchange));
		case "loyalty?get": return loyalty(q.get("deviceId"), intParam(q, "id"));
		case "loyalty?visit": return visit(body);
		default: throw new Failure(404, "NOT_FOUND");
		}
	}

	/** {id, name, branches:[{id, name}]} */
	private JSONObject companyInfo(int id) throws JSONException {
		// A company that is not in the store gives 404. Its branches are every branches record
		// with a matching companyId.
		JSONObject company = pick(found(byId("companies", id)), "id", "name");
		return company.put("branches", select("branches", b -> b.optInt("companyId") == id, "id", "name"));
	}

	private JSONObject mediaRelations(String nativeType, int nativeId) throws JSONException {
		// Each match is cut down to {mediaId}.
		return items(select("mediarelations",
				r -> r.optString("nativeType").equals(nativeType) && r.optInt("nativeId") == nativeId, "mediaId"));
	}

	/**
	 * A solid PNG in the media's colour, width capped at twice the height and both at 1600.
	 */
	private byte[] image(int id, int width, int height) throws IOException {
		// Color.decode reads the colour text, for example "#RRGGBB". A media record that is
		// missing gives 404. A colour that is missing or unreadable throws NumberFormatException,
		// which handle turns into 500.
		Color color = Color.decode(found(byId("media", id)).optString("color"));
		// Worked example: width 1000 and height 300 give h 300 and w = min(1000, 600) = 600. Width
		// 4000 and height 2000 give h 1600 and w 1600. A size of zero or less makes BufferedImage
		// throw, which becomes a 500.
		int h = Math.min(height, 1600);
		int w = Math.min(Math.min(width, height * 2), 1600);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// One array is filled with the colour and written in a single setRGB call. Its scan width
		// is w, so each row follows the one before it.
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, color.getRGB());
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** All categories of a catalog owner (branch or company). */
	private JSONObject categories(int owner) throws JSONException {
		// Besides the list, the answer carries "type": "category".
		return items(select("categories", c -> c.optInt("ownerId") == owner, "id", "parentId", "name", "description"))
				.put("type", "category");
	}

	private JSONObject categoryItems(int owner, int categoryId) throws JSONException {
		return items(select("items", i -> i.optInt("ownerId") == owner && i.optInt("categoryId") == categoryId,
				"id", "name", "description", "price"));
	}

	/** Items whose name or description holds the search text, ignoring case. */
	private JSONObject searchItems(int owner, String search) throws JSONException {
		// Locale.ROOT keeps the lower-casing the same whatever the JVM's default locale is. An
		// empty search matches every item of the owner, because every string contains "".
		String s = search.toLowerCase(Locale.ROOT);
		return items(select("items", i -> i.optInt("ownerId") == owner
				&& (i.optString("name").toLowerCase(Locale.ROOT).contains(s) || i.optString("description").toLowerCase(Locale.ROOT).contains(s)),
				"id", "name", "description", "price"));
	}

	private JSONObject locatedItems(int owner) throws JSONException {
		// Only items that have a "lat" key count as located.
		return items(select("items", i -> i.optInt("ownerId") == owner && i.has("lat"), "id", "name", "description", "lat", "lon"));
	}

	/** The branch's songs played on the given day (ddMMyyyy, the JVM's time zone). */
	private JSONObject songs(int branchId, String date) throws Exception {
		// The parsed date is midnight in the JVM zone. Adding one calendar day rolls over month
		// and year ends. It also covers days whose length changes with daylight saving, so "to" is
		// always the next midnight.
		Calendar day = Calendar.getInstance();
		day.setTime(new SimpleDateFormat("ddMMyyyy", Locale.ROOT).parse(date));
		long from = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, 1);
		long to = day.getTimeInMillis();
		// The range is half-open: a song at the next midnight belongs to the next day.
		return items(select("songs", s -> s.optInt("branchId") == branchId && s.optLong("date") >= from && s.optLong("date") < to,
				"title", "date"));
	}

	private JSONObject information(String type, int branchId) throws JSONException {
		return items(select("information", i -> i.optString("type").equals(type) && i.optInt("branchId") == branchId,
				"id", "description", "text", "date", "imageId"));
	}

	/** The information items shown near a beacon. */
	private JSONObject beaconInfo(int beaconId) throws JSONException {
		// The default of -1 keeps records without a beaconId from matching a request for beacon 0.
		return items(select("information", i -> i.optInt("beaconId", -1) == beaconId, "id", "description", "text"));
	}

	private JSONObject messages(JSONObject user) throws JSONException {
		return items(select("messages", m -> owns(user, m), "id", "title", "text", "date"));
	}

	private JSONObject login(JSONObject auth) throws JSONException {
		// A wrong login is still answered with HTTP 200, with status "error" in the body rather
		// than a 401.
		JSONObject user = checkedUser(auth);
		if (user == null) {
			return error("USERNAME_OR_PASSWORD_INVALID");
		}
		// The stored profile is returned when present, along with the name and contact fields.
		return pick(user, "firstname", "lastname", "telephone", "email", "externalId", "profile").put("status", "ok");
	}

	/** Adds a user to the company of auth.oai, unless the username is taken there. */
	private JSONObject register(JSONObject body) throws Exception {
		JSONObject auth = body.getJSONObject("auth");
		// The company id is used as sent, number or text, because user() compares both sides as
		// strings.
		if (user(auth.opt("oai"), auth.optString("usr")) != null) {
			return error("USERNAME_TAKEN");
		}
		// The new record holds the four contact fields that are present, plus companyId, username
		// and password exactly as sent.
		JSONObject user = pick(body, "firstname", "lastname", "telephone", "email")
				.put("companyId", auth.opt("oai")).put("username", auth.optString("usr")).put("password", auth.optString("pwd"));
		// The record is appended in memory first, then save writes the whole store.
		table("users").put(user);
		save();
		return ok();
	}

	private JSONObject update(JSONObject body) throws Exception {
		JSONObject user = checkedUser(body.getJSONObject("auth"));
		if (user == null) {
			return error("USERNAME_OR_PASSWORD_INVALID");
		}
		// Only these four fields can change, and any others in the body are ignored. The user is
		// the stored record, so the change goes straight into the store.
		for (String key : new String[] { "firstname", "lastname", "telephone", "email" }) {
			if (body.has(key)) {
				user.put(key, body.get(key));
			}
		}
		save();
		return ok();
	}

	private JSONObject profile(JSONObject body) throws Exception {
		JSONObject user = checkedUser(body.getJSONObject("auth"));
		if (user == null) {
			return error("USERNAME_OR_PASSWORD_INVALID");
		}
		// The new profile replaces the old one as a whole. A body without "profile" throws, which
		// gives 500.
		user.put("profile", body.getJSONObject("profile"));
		save();
		return ok();
	}

	/** Keeps one registration per device and type (per id when the device is unknown). */
	private JSONObject registerDevice(JSONObject body) throws Exception {
		JSONArray registrations = table("registrations");
		// The old match is removed before the new one is appended. For example, a body with
		// deviceId "d1" and type "gcm" replaces any earlier record with "d1" and "gcm". Without a
		// deviceId, records are matched by "id".
		removeWhere(registrations, r -> body.has("deviceId")
				? body.optString("deviceId").equals(r.optString("deviceId")) && body.optString("type").equals(r.optString("type"))
				: body.optString("id").equals(r.optString("id")));
		// The record is copied through its text, so the stored record is a separate object.
		// "action" is dropped so the store keeps only the registration fields.
		JSONObject registration = new JSONObject(body.toString());
		registration.remove("action");
		registrations.put(registration);
		save();
		return ok();
	}

	private JSONObject unregisterDevice(JSONObject body) throws Exception {
		// Records are removed by "id" only, whatever their deviceId.
		removeWhere(table("registrations"), r -> body.optString("id").equals(r.optString("id")));
		save();
		return ok();
	}

	private JSONObject questions(String deviceId, int branchId) throws JSONException {
		return items(select("questions", r -> r.optString("deviceId").equals(deviceId) && r.optInt("branchId") == branchId,
				"id", "question", "answer", "date"));
	}

	/** Stores a new question, not yet answered; an empty question is refused. */
	private JSONObject ask(JSONObject body) throws Exception {
		// A question of only spaces counts as empty. The check comes before an id is taken, so a
		// refused question uses up no id.
		if (body.optString("question").trim().isEmpty()) {
			return error("QUESTION_EMPTY");
		}
		// Worked example: ids 3 and 7 give 8, and an empty table gives 1.
		int id = nextId("questions");
		JSONObject question = pick(body, "deviceId", "branchId", "name", "telephone", "email", "question")
				.put("id", id).put("answer", "").put("date", System.currentTimeMillis());
		table("questions").put(question);
		save();
		return ok().put("id", id);
	}

	private JSONObject top50(int branchId) throws JSONException {
		return items(select("top50", t -> t.optInt("branchId") == branchId, "id", "position", "title", "artist"));
	}

	private JSONObject receipts(JSONObject user) throws JSONException {
		return items(select("receipts", r -> owns(user, r), "id", "date", "total"));
	}

	private JSONObject receipt(JSONObject user, int id) throws JSONException {
		// A receipt of another user gives the same 404 as one that does not exist.
		return pick(found(first("receipts", r -> r.optInt("id") == id && owns(user, r))), "id", "date", "total", "lines");
	}

	private JSONObject washcard(JSONObject user) throws JSONException {
		// Only the first washcard owned by the user is returned.
		return pick(found(first("washcards", w -> owns(user, w))), "cardNumber", "balance");
	}

	/** The device's points and visits at a branch; none yet is zero. */
	private JSONObject loyalty(String deviceId, int branchId) throws JSONException {
		JSONObject saved = first("loyalty", l -> l.optString("deviceId").equals(deviceId) && l.optInt("branchId") == branchId);
		// When there is no record, zeroes are answered and nothing is stored.
		return saved != null ? pick(saved, "points", "visits") : new JSONObject().put("points", 0).put("visits", 0);
	}

	/** A visit saves one point. */
	private JSONObject visit(JSONObject body) throws Exception {
		String deviceId = body.optString("deviceId");
		int branchId = body.optInt("branchId");
		JSONObject saved = first("loyalty", l -> l.optString("deviceId").equals(deviceId) && l.optInt("branchId") == branchId);
		if (saved == null) {
			saved = new JSONObject().put("deviceId", deviceId).put("branchId", branchId).put("points", 0).put("visits", 0);
			table("loyalty").put(saved);
		}
		// A new record starts at zero and is raised here, so a first visit gives points 1 and
		// visits 1.
		saved.put("points", saved.optInt("points") + 1).put("visits", saved.optInt("visits") + 1);
		save();
		return ok();
	}

	/**
	 * The user named by the basic auth header ("client-<companyId>-<username>:<password>"), else 401.
	 */
	private JSONObject authUser(HttpExchange exchange) {
		// Worked example: "Basic " plus base64 of "client-7577-jan:geheim" decodes to that text.
		// The colon is at 15, giving the login ["client", "7577", "jan"] and the password
		// "geheim".
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.trim().startsWith("Basic ")) {
			try {
				// The MIME decoder skips line breaks and other characters outside the base64
				// alphabet. Only input such as bad padding throws here.
				String credentials = new String(Base64.getMimeDecoder().decode(header.trim().substring(6)), StandardCharsets.UTF_8);
				int colon = credentials.indexOf(':');
				// Math.max keeps substring from getting -1 when there is no colon, and that case
				// then fails the colon > 0 test. The limit of 3 lets the username contain hyphens,
				// and the password is everything after the first colon.
				String[] login = credentials.substring(0, Math.max(colon, 0)).split("-", 3);
				if (colon > 0 && login.length == 3 && "client".equals(login[0])) {
					JSONObject user = user(login[1], login[2]);
					if (user != null && user.optString("password").equals(credentials.substring(colon + 1))) {
						return user;
					}
				}
			} catch (IllegalArgumentException e) {
				// not base64: unauthorised below
			}
		}
		// This is reached for every failure: no header, bad form, an unknown user or a wrong
		// password.
		throw new Failure(401, "UNAUTHORIZED");
	}

	/** The user of the body's auth {oai, usr, pwd} when the password matches, else null. */
	private JSONObject checkedUser(JSONObject auth) {
		// A missing "usr" or "pwd" reads as "", so such a login only matches a stored user with
		// that empty value.
		JSONObject user = user(auth.opt("oai"), auth.optString("usr"));
		return user != null && user.optString("password").equals(auth.optString("pwd")) ? user : null;
	}

	/** Users are per company; the company id may come as a number or as text. */
	private JSONObject user(Object companyId, String username) {
		// Comparing the text forms lets 7577 and "7577" match. A missing companyId on either side
		// reads as "null".
		return first("users", u -> String.valueOf(u.opt("companyId")).equals(String.valueOf(companyId))
				&& u.optString("username").equals(username));
	}

	/** Whether the record belongs to the user (same companyId and username). */
	private static boolean owns(JSONObject user, JSONObject record) {
		// Both sides use optInt, so a missing companyId counts as 0 on that side.
		return record.optInt("companyId") == user.optInt("companyId") && record.optString("username").equals(user.optString("username"));
	}

	private JSONArray table(String name) {
		// A missing table is made empty and added to the store, so later lookups and appends can
		// rely on it. It is written to the file with the next save.
		if (!store.has(name)) {
			try {
				store.put(name, new JSONArray());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return store.optJSONArray(name);
	}

	/**
	 * Records are checked in array order, and the first match wins.
	 */
	private JSONObject first(String table, Predicate<JSONObject> filter) {
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (filter.test(row)) {
				return row;
			}
		}
		return null;
	}

	private JSONObject byId(String table, int id) {
		// A record without an id reads as 0.
		return first(table, r -> r.optInt("id") == id);
	}

	/** The matching rows of a table, each cut down to the given keys. */
	private JSONArray select(String table, Predicate<JSONObject> filter, String... keys) throws JSONException {
		JSONArray rows = table(table);
		JSONArray result = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (filter.test(row)) {
				result.put(pick(row, keys));
			}
		}
		return result;
	}

	private static void removeWhere(JSONArray rows, Predicate<JSONObject> filter) {
		// The loop runs backwards, so removing an element does not shift the ones still to be
		// checked. A forward loop would skip the element right after each removal.
		for (int i = rows.length() - 1; i >= 0; i--) {
			if (filter.test(rows.optJSONObject(i))) {
				rows.remove(i);
			}
		}
	}

	private int nextId(String table) {
		int max = 0;
		JSONArray rows = table(table);
		for (int i = 0; i < rows.length(); i++) {
			max = Math.max(max, rows.optJSONObject(i).optInt("id"));
		}
		return max + 1;
	}

	/** Writes the store back to its file as pretty JSON. */
	private void save() throws IOException, JSONException {
		// Every write replaces the whole file with the store indented by 2 spaces, plus a trailing
		// newline.
		Files.write(dataFile.toPath(), (store.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject pick(JSONObject row, String... keys) throws JSONException {
		JSONObject result = new JSONObject();
		for (String key : keys) {
			// Keys the record lacks are left out rather than set to null.
			if (row.has(key)) {
				result.put(key, row.get(key));
			}
		}
		return result;
	}

	private static JSONObject found(JSONObject row) {
		if (row == null) {
			throw new Failure(404, "NOT_FOUND");
		}
		return row;
	}

	private static JSONObject items(JSONArray items) throws JSONException {
		return new JSONObject().put("items", items);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "ok");
	}

	/**
	 * This throws no checked exception, so handle can build error replies inside its catch blocks.
	 */
	private static JSONObject error(String error) {
		try {
			return new JSONObject().put("status", "error").put("error", error);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int intParam(Map<String, String> q, String key) {
		// A missing parameter passes null to parseInt, which throws NumberFormatException and
		// leads to a 500.
		return Integer.parseInt(q.get(key));
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			// A pair without "=" gets the value "". For a repeated key, the last one wins.
			// URLDecoder also turns "+" into a space.
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** An answer other than 200: the HTTP status and the error code of the reply. */
	private static class Failure extends RuntimeException {
		/**
		 * handle sends this as the HTTP status, and the message becomes the reply's error code.
		 */
		private final int status;

		Failure(int status, String error) {
			super(error);
			this.status = status;
		}
	}
}
