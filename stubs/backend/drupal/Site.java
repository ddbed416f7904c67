package drupal;

import static drupal.Json.field;
import static drupal.Json.fieldOrEmpty;
import static drupal.Json.list;
import static drupal.Json.map;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the backend replacement (see DrupalServer): the site's state (users, sessions, nodes,
 * comments, files, and the seeded pages, quotes, trivia and world toilets) and what each call
 * answers, worked out from that state. Every method answers a status and a JSON body.
 */
class Site {
	static final int PAGE_SIZE = 20;
	/** The fifteen rating fields of a review, in the order the seed lists them. */
	static final String[] RATINGS = { "field_accessible", "field_queue", "field_paid", "field_disabled",
			"field_gender", "field_ante_bathroom", "field_design", "field_spacious", "field_windows",
			"field_smell", "field_clean", "field_soap", "field_paper", "field_dryer", "field_lock" };
	/** The replacement's own rule: each group's value is the mean of its ratings / 10, rounded. */
	static final String[][] GROUPS = {
			{ "field_accessible", "field_queue", "field_paid", "field_disabled" },
			{ "field_design", "field_spacious", "field_windows", "field_smell", "field_clean" },
			{ "field_gender", "field_ante_bathroom", "field_soap", "field_paper", "field_dryer", "field_lock" } };

	static class Answer {
		final int status;
		final Object body;

		Answer(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	static class User {
		int uid;
		String name, pass, mail, first, last, where, gender, country, picture;
		long created, login;
	}

	static class Session {
		String id, token;
		User user;
	}

	static class Toilet {
		int nid;
		String title, language, thoroughfare, locality, country, body, tid;
		double lat, lon;
		List<Integer> images = new ArrayList<Integer>();
	}

	static class Review {
		int cid, nid, image = -1;
		String author, body;
		long date;
		Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();
	}

	static class World {
		String nid, language, continent, title, teaser, body;
		List<Integer> images = new ArrayList<Integer>();
	}

	static class Page {
		Map<String, String> title = new LinkedHashMap<String, String>();
		Map<String, String> body = new LinkedHashMap<String, String>();
		Map<String, List<Object>> links = new LinkedHashMap<String, List<Object>>();
	}

	final String sessionName;
	final Map<String, String> terms = new HashMap<String, String>(); // tid -> lower-case name
	/**
	 * All state lives in these in-memory collections, so nothing survives a restart; Drupal keeps
	 * the same data in its database.
	 */
	final List<User> users = new ArrayList<User>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<Integer, Toilet> toilets = new LinkedHashMap<Integer, Toilet>();
	final List<Review> reviews = new ArrayList<Review>();
	final Map<Integer, String> fileNames = new HashMap<Integer, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<Integer, Page> pages = new HashMap<Integer, Page>();
	final List<Map<String, Object>> aphorisms = new ArrayList<Map<String, Object>>();
	final List<String> aphorismLanguages = new ArrayList<String>();
	final List<World> worlds = new ArrayList<World>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 5000;

	Site() {
		// Drupal derives the session name from a hash of the cookie domain, so it stays the same
		// across restarts; here each Site picks a random one.
		sessionName = "SESS" + randomHex(8);
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	synchronized int newId() {
		// One counter numbers files, toilets and reviews alike, starting at 5000; Drupal gives
		// files, nodes and comments separate sequences.
		return nextId++;
	}

	// ---------------------------------------------------------------- files

	synchronized int storeFile(String name, byte[] bytes) {
		int fid = newId();
		fileNames.put(fid, name);
		files.put(name, bytes);
		return fid;
	}

	synchronized byte[] file(String name) {
		return files.get(name);
	}

	private Object images(List<Integer> fids) {
		List<Object> items = list();
		for (int fid : fids)
			items.add(map("fid", String.valueOf(fid), "uri", "public://" + fileNames.get(fid)));
		return items.isEmpty() ? list() : map("und", items);
	}

	/** POST api/file/create_raw: each part files[name] is stored under its name (made unique). */
	synchronized Answer createRaw(Request r) {
		if (writer(r) == null)
			return denied(r);
		List<Object> out = list();
		for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
			String name = e.getKey().replaceFirst("^files\\[(.*)\\]$", "$1").replaceAll("[^\\w.-]", "_");
			if (files.containsKey(name))
				name = newId() + "-" + name;
			int fid = storeFile(name, e.getValue());
			out.add(map("fid", String.valueOf(fid), "uri", "public://" + name));
		}
		return new Answer(200, out);
	}

	// ---------------------------------------------------------------- accounts and sessions

	/** The user whose live session cookie and token a write carries, or null. */
	synchronized User writer(Request r) {
		Session s = cookieSession(r);
		String token = r.header("X-CSRF-Token");
		if (s == null || token == null)
			return null;
		return s.token.equals(java.net.URLDecoder.decode(token, java.nio.charset.StandardCharsets.UTF_8)) ? s.user : null;
	}

	private Session cookieSession(Request r) {
		String cookies = r.header("Cookie");
		if (cookies == null)
			return null;
		for (String c : cookies.split("[;,]")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(sessionName) && sessions.containsKey(kv[1]))
				return sessions.get(kv[1]);
		}
		return null;
	}

	private Answer denied(Request r) {
		return cookieSession(r) == null ? new Answer(401, list("Access denied for user anonymous"))
				: new Answer(403, list("CSRF validation failed"));
	}

	private User user(String name) {
		for (User u : users)
			if (u.name.equalsIgnoreCase(name))
				return u;
		return null;
	}

	synchronized User addUser(String name, String pass, String mail) {
		User u = new User();
		u.uid = users.size() + 1;
		u.name = name;
		// The password is kept and later compared exactly as given; Drupal stores only a salted
		// hash of it.
		u.pass = pass;
		u.mail = mail;
		u.created = System.currentTimeMillis();
		users.add(u);
		return u;
	}

	/** POST api/user/register (multipart). */
	synchronized Answer register(Request r) {
		String name = r.field("name"), pass = r.field("pass"), mail = r.field("mail");
		// Only empty fields and duplicates are rejected; Drupal also rejects malformed user names
		// and e-mail addresses.
		if (name.isEmpty() || pass.isEmpty() || mail.isEmpty())
			return new Answer(406, map("form_errors", map("name", "Username, password and e-mail address are required.")));
		for (User u : users)
			if (u.name.equalsIgnoreCase(name) || u.mail.equalsIgnoreCase(mail))
				return new Answer(406, map("form_errors", map("name", "The name " + name + " or its e-mail address is already taken.")));
		User u = addUser(name, pass, mail);
		u.first = r.field("field_first_name[und][0][value]");
		u.last = r.field("field_last_name[und][0][value]");
		u.where = r.field("field_where_did_you_hear_about_w[und]");
		u.gender = r.field("field_user_gender[und]");
		u.country = r.field("field_country[und]");
		byte[] picture = r.files.get("files[picture_upload]");
		if (picture != null && picture.length > 0) {
			u.picture = "picture-" + u.uid + ".jpg";
			storeFile(u.picture, picture);
		}
		return new Answer(200, map("uid", String.valueOf(u.uid), "uri", DrupalServer.baseUrl(r) + "api/user/" + u.uid));
	}

	/** POST api/user/login (form): a new session, its cookie and token, and the user. */
	synchronized Answer login(Request r) {
		User u = user(r.field("username"));
		if (u == null || !u.pass.equals(r.fields.get("password")))
			return new Answer(401, list("Wrong username or password."));
		Session s = new Session();
		s.id = randomHex(16);
		s.token = randomHex(16);
		s.user = u;
		sessions.put(s.id, s);
		u.login = System.currentTimeMillis();
		r.exchange.getResponseHeaders().add("Set-Cookie", sessionName + "=" + s.id + "; path=/");
		Map<String, Object> user = map("uid", u.uid, "name", u.name, "mail", u.mail, "created", u.created,
				"login", u.login, "status", "1",
				"field_user_gender", fieldOrEmpty("tid", u.gender == null || u.gender.isEmpty() ? null : Integer.valueOf(u.gender)),
				"field_first_name", fieldOrEmpty("value", u.first),
				"field_last_name", fieldOrEmpty("value", u.last),
				"field_where_did_you_hear_about_w", fieldOrEmpty("value", u.where),
				"field_country", fieldOrEmpty("iso2", u.country),
				"picture", u.picture == null ? null : map("uri", "public://" + u.picture));
		return new Answer(200, map("sessid", s.id, "session_name", sessionName, "token", s.token, "user", user));
	}

	// ---------------------------------------------------------------- toilets

	/** GET api/toilets: filtered by title, category and distance, nearest first, 20 a page. */
	synchronized Answer toilets(Request r) {
		String title = r.query.getOrDefault("title", "").toLowerCase(Locale.ROOT);
		String category = r.query.getOrDefault("category", "").toLowerCase(Locale.ROOT);
		String lat = r.query.get("field_geofield_distance[origin][lat]");
		String lon = r.query.get("field_geofield_distance[origin][lon]");
		final Map<Toilet, Double> distance = new HashMap<Toilet, Double>();
		List<Toilet> found = new ArrayList<Toilet>();
		for (Toilet t : toilets.values()) {
			if (!t.title.toLowerCase(Locale.ROOT).contains(title))
				continue;
			if (!category.isEmpty() && !category.equals(terms.get(t.tid)))
				continue;
			if (lat != null && lon != null) {
				double radius = Double.parseDouble(r.query.getOrDefault("field_geofield_distance[unit]", "6371"));
				double d = greatCircle(Double.parseDouble(lat), Double.parseDouble(lon), t.lat, t.lon, radius);
				if (d > Double.parseDouble(r.query.getOrDefault("field_geofield_distance[distance]", "0")))
					continue;
				distance.put(t, d);
			}
			found.add(t);
		}
		found.sort((a, b) -> Double.compare(distance.getOrDefault(a, 0.0), distance.getOrDefault(b, 0.0)));
		List<Object> rows = list();
		for (Toilet t : page(found, r))
			rows.add(map("nid", String.valueOf(t.nid), "node_title", t.title, "Category", map("tid", t.tid),
					"Geofield", map("lat", String.valueOf(t.lat), "lon", String.valueOf(t.lon))));
		return new Answer(200, rows);
	}

	static double greatCircle(double lat1, double lon1, double lat2, double lon2, double radius) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return radius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static <T> List<T> page(List<T> all, Request r) {
		int page = Integer.parseInt(r.query.getOrDefault("page", "0"));
		int from = Math.min(all.size(), page * PAGE_SIZE);
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	/** GET api/node/{nid}: a toilet, a content page or a world toilet. */
	synchronized Answer node(int nid) {
		Toilet t = toilets.get(nid);
		if (t != null) {
			List<Review> rs = reviewsOf(nid);
			return new Answer(200, map("nid", String.valueOf(nid), "type", "toilet", "title", t.title,
					"language", t.language,
					"field_address", field("und", "thoroughfare", t.thoroughfare, "locality", t.locality, "country", t.country),
					"field_geofield", field("und", "lat", String.valueOf(t.lat), "lon", String.valueOf(t.lon)),
					"field_average_rating", field("und", "value", String.valueOf(mean(rs, -1))),
					"field_average_accessibility", field("und", "value", String.valueOf(mean(rs, 0))),
					"field_average_appearance", field("und", "value", String.valueOf(mean(rs, 1))),
					"field_average_equipment", field("und", "value", String.valueOf(mean(rs, 2))),
					"body", field(t.language, "value", t.body),
					"field_type", field("und", "tid", t.tid),
					"field_images", images(t.images)));
		}
		Page p = pages.get(nid);
		if (p != null) {
			Map<String, Object> titles = map(), bodies = map(), links = map();
			for (String lang : p.title.keySet()) {
				titles.put(lang, list(map("value", p.title.get(lang))));
				bodies.put(lang, list(map("value", p.body.get(lang))));
			}
			links.putAll(p.links);
			Map<String, Object> out = map("nid", String.valueOf(nid), "type", "page", "title_field", titles, "body", bodies);
			if (!links.isEmpty())
				out.put("field_links", links);
			return new Answer(200, out);
		}
		for (World w : worlds)
			if (w.nid.equals(String.valueOf(nid)))
				return new Answer(200, map("nid", w.nid, "type", "tatw", "title", w.title, "language", w.language,
						"body", map("it", list(map("value", w.body)), w.language, list(map("value", w.body))),
						"field_images", images(w.images)));
		return new Answer(404, list("Node " + nid + " not found."));
	}

	/** POST api/node (multipart): a new toilet. */
	synchronized Answer addToilet(Request r) {
		User u = writer(r);
		if (u == null)
			return denied(r);
		String title = r.field("title");
		java.util.regex.Matcher point = java.util.regex.Pattern
				.compile("POINT \\((-?[\\d.]+(?:E-?\\d+)?) (-?[\\d.]+(?:E-?\\d+)?)\\)")
				.matcher(r.field("field_geofield[und][0][geom]"));
		if (title.isEmpty())
			return new Answer(406, map("form_errors", map("title", "Title field is required.")));
		// WKT: POINT (<lon> <lat>)
		if (!point.matches() || Math.abs(Double.parseDouble(point.group(1))) > 180
				|| Math.abs(Double.parseDouble(point.group(2))) > 90)
			return new Answer(406, map("form_errors", map("field_geofield", "The position is not valid.")));
		Toilet t = new Toilet();
		t.nid = newId();
		t.title = title;
		t.language = r.field("language").isEmpty() ? "und" : r.field("language");
		t.body = r.field("body[" + t.language + "][0][value]");
		t.lon = Double.parseDouble(point.group(1));
		t.lat = Double.parseDouble(point.group(2));
		t.tid = r.field("field_type[und][hierarchical_select][selects][0]");
		t.country = r.field("field_address[und][0][country]");
		t.locality = r.field("field_address[und][0][locality]");
		t.thoroughfare = r.field("field_address[und][0][thoroughfare]");
		addImage(t.images, r.field("field_images[und][0][fid]"));
		toilets.put(t.nid, t);
		return new Answer(200, map("nid", String.valueOf(t.nid), "uri", DrupalServer.baseUrl(r) + "api/node/" + t.nid));
	}

	private void addImage(List<Integer> images, String fid) {
		if (fid.matches("\\d+") && fileNames.containsKey(Integer.parseInt(fid)))
			images.add(Integer.parseInt(fid));
	}

	// ---------------------------------------------------------------- reviews

	private List<Review> reviewsOf(int nid) {
		List<Review> out = new ArrayList<Review>();
		for (Review rv : reviews)
			if (rv.nid == nid)
				out.add(rv);
		return out;
	}

	/** A review's group value (0..2, by the rule above) or, for -1, its mean rating (0..100). */
	static int value(Review rv, int group) {
		String[] fields = group < 0 ? RATINGS : GROUPS[group];
		double sum = 0;
		for (String f : fields)
			sum += rv.ratings.get(f);
		return (int) Math.round(sum / fields.length / (group < 0 ? 1 : 10));
	}

	/** The mean of the reviews' values, rounded; 0 without reviews. */
	static int mean(List<Review> rs, int group) {
		double sum = 0;
		for (Review rv : rs)
			sum += value(rv, group);
		return rs.isEmpty() ? 0 : (int) Math.round(sum / rs.size());
	}

	/** POST api/comment (multipart): a review of a toilet. */
	synchronized Answer addReview(Request r) {
		User u = writer(r);
		if (u == null)
			return denied(r);
		String nid = r.field("nid");
		if (!nid.matches("\\d+") || !toilets.containsKey(Integer.parseInt(nid)))
			return new Answer(406, map("form_errors", map("nid", "The toilet " + nid + " does not exist.")));
		Review rv = new Review();
		for (String f : RATINGS) {
			String code = r.field(f + "[und][0][rating]");
			if (!code.matches("\\d+"))
				return new Answer(406, map("form_errors", map(f, "The rating is required.")));
			rv.ratings.put(f, Integer.parseInt(code));
		}
		rv.cid = newId();
		rv.nid = Integer.parseInt(nid);
		rv.author = u.name;
		rv.body = r.field("comment_body[und][0][value]");
		rv.date = System.currentTimeMillis();
		List<Integer> image = new ArrayList<Integer>();
		addImage(image, r.field("field_images[und][0][fid]"));
		rv.image = image.isEmpty() ? -1 : image.get(0);
		reviews.add(rv);
		return new Answer(200, map("cid", String.valueOf(rv.cid), "uri", DrupalServer.baseUrl(r) + "api/comment/" + rv.cid));
	}

	/** GET api/comment?parameters[nid]=N: the toilet's reviews, newest first. */
	synchronized Answer reviewsList(Request r) {
		List<Object> out = list();
		String nid = r.query.getOrDefault("parameters[nid]", "");
		for (int i = reviews.size() - 1; i >= 0; i--) {
			Review rv = reviews.get(i);
			if (nid.isEmpty() || String.valueOf(rv.nid).equals(nid))
				out.add(map("cid", String.valueOf(rv.cid), "nid", String.valueOf(rv.nid), "name", rv.author));
		}
		return new Answer(200, out);
	}

	/** GET api/comment/{cid}. */
	synchronized Answer review(int cid) {
		for (Review rv : reviews) {
			if (rv.cid != cid)
				continue;
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
			Map<String, Object> out = map("cid", String.valueOf(cid), "nid", String.valueOf(rv.nid));
			for (Map.Entry<String, Integer> e : rv.ratings.entrySet())
				out.put(e.getKey(), field("und", "rating", String.valueOf(e.getValue())));
			out.put("field_rating", field("und", "value", String.valueOf(value(rv, -1))));
			out.put("field_accessibility", field("und", "value", String.valueOf(value(rv, 0))));
			out.put("field_appearance", field("und", "value", String.valueOf(value(rv, 1))));
			out.put("field_equipment", field("und", "value", String.valueOf(value(rv, 2))));
			out.put("registered_name", rv.author);
			out.put("comment_body", field("und", "value", rv.body));
			out.put("rdf_data", map("date", map("content", iso.format(new Date(rv.date)))));
			List<Integer> image = new ArrayList<Integer>();
			if (rv.image != -1)
				image.add(rv.image);
			out.put("field_images", images(image));
			return new Answer(200, out);
		}
		return new Answer(404, list("Comment " + cid + " not found."));
	}

	// ---------------------------------------------------------------- content

	/** GET api/qandt?language=..&page=..: quotes and trivia of that language, 20 a page. */
	synchronized Answer aphorisms(Request r) {
		String lang = r.query.getOrDefault("language", "en");
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < aphorisms.size(); i++)
			if (aphorismLanguages.get(i).equals(lang))
				all.add(aphorisms.get(i));
		return new Answer(200, new ArrayList<Object>(page(all, r)));
	}

	/** GET api/tatw?language=..&page=..: the world toilets of that language, 20 a page. */
	synchronized Answer worldToilets(Request r) {
		String lang = r.query.getOrDefault("language", "en");
		List<World> all = new ArrayList<World>();
		for (World w : worlds)
			if (w.language.equals(lang))
				all.add(w);
		List<Object> rows = list();
		for (World w : page(all, r))
			rows.add(map("nid", w.nid, "node_title", w.title, "Corpo", w.teaser, "Continent", w.continent));
		return new Answer(200, rows);
	}
}
