/*
 * Answers the app's backend calls from in-memory state rebuilt from the seed on every start, so
 * whatever the app writes is lost at stop(), unlike a Drupal site, which keeps its content in a
 * database.
 */
package drupal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend, a Drupal 7 "Services" site that can't be had here: a small
 * working replacement, JDK only, with in-memory state, serving what the app's code sends and reads
 * (../shared/BACKEND.md lists it). Every answer is worked out from its state (Site); nothing is
 * canned. The state starts from the plain seed file stubs/backend/seed.txt.
 *
 * Calls: POST api/user/login, api/user/register; GET api/toilets, api/node/{nid},
 * api/comment?parameters[nid]=N, api/comment/{cid}, api/qandt, api/tatw,
 * sites/default/files/[styles/media_thumbnail/public/]name; writes (a live session cookie and its
 * X-CSRF-Token required) POST api/node, api/comment, api/file/create_raw. A leading language
 * prefix (/en/, /it/) and doubled slashes reach the same resource.
 *
 * Start: DrupalServer.start() listens on a free port of 127.0.0.1; baseUrl() is what the app's
 * system property wepee.base_url takes.
 */
public class DrupalServer {
	private static final String SEED = "stubs/backend/seed.txt";
	private static final String STRINGS = "src/main/res/values/strings.xml";
	private static final int THUMB = 120;

	private final HttpServer server;
	private final Site site = new Site();

	private DrupalServer() throws IOException {
		seed(Paths.get(SEED));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "drupal");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public static DrupalServer start() throws IOException {
		return new DrupalServer();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static String baseUrl(Request r) {
		return "http://" + r.header("Host") + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request(exchange);
			String p = r.path;
			Matcher m;
			if (p.startsWith("/sites/default/files/styles/media_thumbnail/public/")) {
				picture(exchange, p.substring("/sites/default/files/styles/media_thumbnail/public/".length()), true);
			} else if (p.startsWith("/sites/default/files/")) {
				picture(exchange, p.substring("/sites/default/files/".length()), false);
			} else {
				Site.Answer a;
				boolean post = r.method.equals("POST");
				if (post && p.equals("/api/user/login"))
					a = site.login(r);
				else if (post && p.equals("/api/user/register"))
					a = site.register(r);
				else if (post && p.equals("/api/file/create_raw"))
					a = site.createRaw(r);
				else if (post && p.equals("/api/node"))
					a = site.addToilet(r);
				else if (post && p.equals("/api/comment"))
					a = site.addReview(r);
				else if (p.equals("/api/toilets"))
					a = site.toilets(r);
				else if ((m = Pattern.compile("/api/node/(\\d+)").matcher(p)).matches())
					a = site.node(Integer.parseInt(m.group(1)));
				else if (p.equals("/api/comment"))
					a = site.reviewsList(r);
				else if ((m = Pattern.compile("/api/comment/(\\d+)").matcher(p)).matches())
					a = site.review(Integer.parseInt(m.group(1)));
				else if (p.equals("/api/qandt"))
					a = site.aphorisms(r);
				else if (p.equals("/api/tatw"))
					a = site.worldToilets(r);
				else
					a = new Site.Answer(404, Json.list("Could not find the controller."));
				byte[] body = Json.write(a.body).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				send(exchange, a.status, body);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, Json.write(Json.list(e.toString())).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A stored file, or its thumbnail: the picture scaled to fit 120x120, as PNG. */
	private void picture(HttpExchange exchange, String name, boolean thumbnail) throws IOException {
		byte[] bytes = site.file(name);
		if (bytes == null) {
			send(exchange, 404, new byte[0]);
			return;
		}
		// The thumbnail is scaled anew on every request and never kept, whereas Drupal's image
		// styles save a derivative file on the first request and serve that file afterwards.
		if (thumbnail) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
			if (image != null) {
				double scale = Math.min(1.0, (double) THUMB / Math.max(image.getWidth(), image.getHeight()));
				int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
				BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = thumb.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, w, h, null);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(thumb, "png", out);
				bytes = out.toByteArray();
			}
		}
		exchange.getResponseHeaders().add("Content-Type", thumbnail ? "image/png" : "image/jpeg");
		send(exchange, 200, bytes);
	}

	// ---------------------------------------------------------------- seed

	/**
	 * Reads the seed: one record a line, fields separated by "|", "#" starts a comment. Pictures
	 * that the seed names are made here as plain placeholders, one colour each.
	 */
	private void seed(Path file) throws IOException {
		String strings = new String(Files.readAllBytes(Paths.get(STRINGS)), StandardCharsets.UTF_8);
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "term": { // term|tid|name of the app's string
				Matcher m = Pattern.compile("<string name=\"" + f[2] + "\">([^<]*)</string>").matcher(strings);
				site.terms.put(f[1], m.find() ? m.group(1).toLowerCase() : f[2]);
				break;
			}
			case "user": { // user|name|pass|mail|first|last|gender tid|country|where|picture|days since created
				Site.User u = site.addUser(f[1], f[2], f[3]);
				u.first = f[4];
				u.last = f[5];
				u.gender = f[6];
				u.country = f[7];
				u.where = f[8];
				if (!f[9].isEmpty()) {
					u.picture = f[9];
					placeholder(f[9]);
				}
				u.created -= Long.parseLong(f[10]) * 24 * 3600 * 1000;
				break;
			}
			case "toilet": { // toilet|nid|title|lat|lon|tid|thoroughfare|locality|country|body|pictures
				Site.Toilet t = new Site.Toilet();
				t.nid = Integer.parseInt(f[1]);
				t.title = f[2];
				t.lat = Double.parseDouble(f[3]);
				t.lon = Double.parseDouble(f[4]);
				t.tid = f[5];
				t.thoroughfare = f[6];
				t.locality = f[7];
				t.country = f[8];
				t.language = "en";
				t.body = f[9];
				for (String picture : list(f[10]))
					t.images.add(placeholder(picture));
				site.toilets.put(t.nid, t);
				break;
			}
			case "review": { // review|nid|author|days ago|text|15 ratings, comma-separated|picture
				Site.Review rv = new Site.Review();
				rv.cid = site.newId();
				rv.nid = Integer.parseInt(f[1]);
				rv.author = f[2];
				rv.date = System.currentTimeMillis() - Long.parseLong(f[3]) * 24 * 3600 * 1000;
				rv.body = f[4];
				String[] codes = f[5].split(",");
				for (int i = 0; i < Site.RATINGS.length; i++)
					rv.ratings.put(Site.RATINGS[i], Integer.parseInt(codes[i].trim()));
				rv.image = f[6].isEmpty() ? -1 : placeholder(f[6]);
				site.reviews.add(rv);
				break;
			}
			case "page": { // page|nid|language|title|html body|links: title>url;title>url
				Site.Page p = site.pages.computeIfAbsent(Integer.parseInt(f[1]), k -> new Site.Page());
				p.title.put(f[2], f[3]);
				p.body.put(f[2], f[4]);
				if (!f[5].isEmpty()) {
					java.util.List<Object> links = Json.list();
					for (String link : f[5].split(";")) {
						String[] tu = link.split(">", 2);
						links.add(Json.map("url", tu[1], "title", tu[0]));
					}
					p.links.put(f[2], links);
				}
				break;
			}
			case "quote": // quote|language|text|author
				site.aphorisms.add(Json.map("node_type", "quote", "node_title", f[2], "Body", "", "field_author", f[3]));
				site.aphorismLanguages.add(f[1]);
				break;
			case "trivia": // trivia|language|title|text
				site.aphorisms.add(Json.map("node_type", "trivia", "node_title", f[2], "Body", f[3], "field_author", ""));
				site.aphorismLanguages.add(f[1]);
				break;
			case "world": { // world|nid|language|continent|title|teaser|body|pictures
				Site.World w = new Site.World();
				w.nid = f[1];
				w.language = f[2];
				w.continent = f[3];
				w.title = f[4];
				w.teaser = f[5];
				w.body = f[6];
				for (String picture : list(f[7]))
					w.images.add(placeholder(picture));
				site.worlds.add(w);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown seed record: " + line);
			}
		}
	}

	private static String[] list(String field) {
		return field.isEmpty() ? new String[0] : field.split(",");
	}

	/** Stores a plain 400x300 picture of one colour, worked out from its name; answers its fid. */
	private int placeholder(String name) throws IOException {
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return site.storeFile(name, out.toByteArray());
	}
}
