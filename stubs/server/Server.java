// Stand-in for the app's backend (the *.example hosts): HTTP/HTTPS transport, files and tracking. See the class comment.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend: every *.example host of the app (mapped to 127.0.0.1 by
 * stubs/hosts) is answered here, on HTTP port 80 and HTTPS port 443 (certificate
 * stubs/server/standin.p12). API requests are "GET /path?info=" + URL-encoded Base64 of
 * AES/CBC/NoPadding (zero padded, key as IV) JSON; replies are encoded the same way. The key is
 * the app's string resource api_key (src/main/res/values/config.xml). Backend.java holds the state
 * and the endpoints; this file also serves the ads' APK files (with Range), their pages, generated
 * PNG images, and counts the tracking hits.
 *
 * Start: Server.start(projectRoot) in a test, or `java -cp <classes> server.Server [projectRoot
 * [httpPort [httpsPort]]]`. System properties: standin.http.port (80), standin.https.port (443),
 * standin.keystore, standin.keystore.password (standin), standin.config, standin.catalogue.
 */
public class Server implements HttpHandler {

	private static Server running;
	private static final Map<String, byte[]> APKS = new ConcurrentHashMap<>();

	private final Backend backend;
	private final byte[] key;
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	@SuppressWarnings("unchecked")
	private Server(File root) throws IOException {
		String config = read(new File(System.getProperty("standin.config", new File(root, "src/main/res/values/config.xml").getPath())));
		Matcher m = Pattern.compile("<string\\s+name=\"api_key\"[^>]*>([^<]*)</string>").matcher(config);
		if (!m.find() || m.group(1).trim().getBytes(StandardCharsets.UTF_8).length != 16) {
			throw new IOException("no 16-byte api_key string in the app's config.xml");
		}
		key = m.group(1).trim().getBytes(StandardCharsets.UTF_8);
		String catalogue = System.getProperty("standin.catalogue", new File(root, "stubs/server/catalogue.json").getPath());
		backend = new Backend((Map<String, Object>) new Json(read(new File(catalogue))).value());
	}

	/** Starts the stand-in (or returns the one already running in this class loader). */
	public static synchronized Server start(File projectRoot) throws Exception {
		if (running != null) {
			return running;
		}
		Server s = new Server(projectRoot);
		s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "standin-server");
				t.setDaemon(true);
				return t;
			}
		});
		InetAddress loopback = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"));
		s.http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.http.port", 80)), 0);
		s.http.createContext("/", s);
		s.http.setExecutor(s.executor);
		int httpsPort = Integer.getInteger("standin.https.port", 443);
		if (httpsPort > 0) {
			char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
			try (InputStream in = new FileInputStream(System.getProperty("standin.keystore",
					new File(projectRoot, "stubs/server/standin.p12").getPath()))) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, password);
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(kmf.getKeyManagers(), null, null);
			// The JDK's TLS sets up its curve table once per JVM from the first "EC" provider. Under
			// Robolectric that is Conscrypt, which cannot take the binary curves, so it is set up
			// here with Conscrypt set aside for a moment.
			Provider[] providers = Security.getProviders();
			for (Provider p : providers) {
				if (p.getClass().getName().startsWith("org.conscrypt.")) Security.removeProvider(p.getName());
			}
			try {
				tls.createSSLEngine();
			} finally {
				for (int i = 0; i < providers.length; i++) {
					if (Security.getProvider(providers[i].getName()) == null) Security.insertProviderAt(providers[i], i + 1);
				}
			}
			s.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
			s.https.setHttpsConfigurator(new HttpsConfigurator(tls));
			s.https.createContext("/", s);
			s.https.setExecutor(s.executor);
			s.https.start();
		}
		s.http.start();
		running = s;
		return s;
	}

	public synchronized void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
		executor.shutdownNow();
		synchronized (Server.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 1) System.setProperty("standin.http.port", args[1]);
		if (args.length > 2) System.setProperty("standin.https.port", args[2]);
		final Server s = start(new File(args.length > 0 ? args[0] : "."));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				s.stop();
			}
		});
		System.out.println("backend stand-in listening on " + s.http.getAddress() + (s.https != null ? " and " + s.https.getAddress() : ""));
		Thread.currentThread().join();
	}

	// ---- what tests may inspect or set ----

	/** The user's invite code (the user is created on first sight, as a request would). */
	public String inviteCode(String userId) {
		synchronized (backend) {
			return backend.user(userId).code;
		}
	}

	/** Current balance in yuan. */
	public double balance(String userId) {
		synchronized (backend) {
			return Backend.yuan(backend.user(userId).balance).doubleValue();
		}
	}

	/** The user's state of an ad task (1..7 as the app counts), 0 if never started. */
	public int taskStatus(String userId, String adId) {
		synchronized (backend) {
			Backend.Task t = backend.user(userId).tasks.get(adId);
			return t == null ? 0 : t.status;
		}
	}

	/** Requests seen for a tracking, APK, page or image URL (scheme and host are ignored). */
	public int hits(String url) {
		Integer n = hits.get(local(url));
		return n == null ? 0 : n;
	}

	/** Makes a file URL answer 404 (true) or be served again (false). */
	public void refuse(String url, boolean refuse) {
		if (refuse) refused.add(local(url));
		else refused.remove(local(url));
	}

	/** Moves the stand-in's clock by whole days (sign-ins, daily limits, withdrawal review). */
	public void addDays(int days) {
		synchronized (backend) {
			backend.dayOffset += days;
		}
	}

	// ---- HTTP ----

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			if (Backend.PATHS.contains(path)) {
				api(ex, path, query);
				return;
			}
			String local = path + (query == null ? "" : "?" + query);
			hits.merge(local, 1, Integer::sum);
			Map<String, Object> ad = adByUrl(path);
			if (refused.contains(local) || refused.contains(path)) {
				send(ex, 404, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/track/")) {
				send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/apk/") && ad != null && ad.containsKey("file_kb") && !Boolean.TRUE.equals(ad.get("file_missing"))) {
				sendRange(ex, apk(ad));
			} else if (path.startsWith("/page/") && ad != null) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + ad.get("ad_name") + "</h1><p>" + ad.get("ad_tip")
						+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/click/")) {
				// the click task's page (config.xml click_task_url): ad links carry the keyword /click/item/, the last one does not
				String links = "";
				for (String link : new String[] {"item/1", "item/2", "item/3", "about"}) {
					links += "<p><a href=\"http://assets.example/click/" + link + "\">" + link + "</a></p>";
				}
				send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + path + "</h1>" + links + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/site/share") && query != null && query.matches("user_id=.+")) {
				String code;
				synchronized (backend) {
					code = backend.user(URLDecoder.decode(query.substring(8), "UTF-8")).code;
				}
				send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>邀请码 " + code + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith(".png")) {
				send(ex, 200, "image/png", png(path));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String path, String query) throws IOException {
		Map<String, Object> request = null;
		try {
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("info=")) {
					byte[] plain = aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(URLDecoder.decode(pair.substring(5), "UTF-8")));
					int n = plain.length;
					while (n > 0 && plain[n - 1] == 0) n--;
					request = Json.object(new Json(new String(plain, 0, n, StandardCharsets.UTF_8)).value());
				}
			}
		} catch (Exception e) {
			request = null;
		}
		Object reply = request == null ? Backend.reply(400, "请求参数错误") : backend.handle(path, request);
		String body = urlEncode(Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, Json.write(reply).getBytes(StandardCharsets.UTF_8))));
		send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** AES/CBC/NoPadding with the key as IV; encryption pads with zeros to whole blocks as the app does. */
	private byte[] aes(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
			int blocks = (data.length + 15) / 16;
			return cipher.doFinal(mode == Cipher.ENCRYPT_MODE ? Arrays.copyOf(data, blocks * 16) : data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Whole file (200) or "Range: bytes=a-[b]" (206); a start past the end gets 416. */
	private static void sendRange(HttpExchange ex, byte[] file) throws IOException {
		long start = 0, end = file.length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the single-range forms bytes=a- and bytes=a-b match. A suffix range such as
		// bytes=-500, or a list of ranges, falls through and gets the whole file with 200. HTTP
		// allows a server to ignore Range that way, but a server with full range support would
		// answer those forms with 206.
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
		boolean partial = m.matches();
		if (partial) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
			if (start >= file.length || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(ex, partial ? 206 : 200, "application/vnd.android.package-archive", Arrays.copyOfRange(file, (int) start, (int) end + 1));
	}

	private Map<String, Object> adByUrl(String path) {
		for (Map<String, Object> ad : backend.ads) {
			if (path.equals(local(String.valueOf(ad.get("ad_download"))))) return ad;
		}
		return null;
	}

	/** The ad's APK: a zip of file_kb kilobytes, the same bytes on every start. */
	static byte[] apk(Map<String, Object> ad) {
		String url = String.valueOf(ad.get("ad_download"));
		byte[] bytes = APKS.get(url);
		if (bytes == null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(out);
				zip.setLevel(0);
				ZipEntry manifest = new ZipEntry("META-INF/MANIFEST.MF");
				manifest.setTime(1577836800000L);
				zip.putNextEntry(manifest);
				zip.write(("Manifest-Version: 1.0\r\nPackage: " + ad.get("ad_packname") + "\r\n").getBytes(StandardCharsets.UTF_8));
				ZipEntry payload = new ZipEntry("assets/payload.bin");
				payload.setTime(1577836800000L);
				zip.putNextEntry(payload);
				byte[] filler = new byte[((Number) ad.get("file_kb")).intValue() * 1024];
				new Random(url.hashCode()).nextBytes(filler);
				zip.write(filler);
				zip.close();
				bytes = out.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			APKS.put(url, bytes);
		}
		return bytes;
	}

	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = path.hashCode() & 0xffffff;
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				image.setRGB(x, y, (x / 12 + y / 12) % 2 == 0 ? rgb : 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String local(String url) {
		int scheme = url.indexOf("://");
		if (scheme < 0) return url;
		int slash = url.indexOf('/', scheme + 3);
		return slash < 0 ? "/" : url.substring(slash);
	}

	static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, BigDecimal, booleans, null. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		@SuppressWarnings("unchecked")
		static Map<String, Object> object(Object o) {
			if (!(o instanceof Map)) throw new IllegalArgumentException("not a JSON object");
			return (Map<String, Object>) o;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				for (skip(); s.charAt(i) != '}'; skip()) {
					String k = (String) value();
					skip();
					expect(':');
					m.put(k, value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				for (skip(); s.charAt(i) != ']'; skip()) {
					l.add(value());
					skip();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"';) {
					if (c != '\\') {
						b.append(c);
						continue;
					}
					c = s.charAt(i++);
					switch (c) {
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'n': b.append('\n'); break;
					case 'r': b.append('\r'); break;
					case 't': b.append('\t'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);
					}
				}
				return b.toString();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			return new BigDecimal(s.substring(start, i));
		}

		private void skip() {
			while (Character.isWhitespace(s.charAt(i))) i++;
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
		}

		/** Writes ASCII-only JSON (\\u escapes), so the app's default-charset decoding cannot garble it. */
		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		private static void write(Object o, StringBuilder b) {
			if (o instanceof Map) {
				String sep = "{";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					b.append(sep);
					sep = ",";
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append(sep.equals("{") ? "{}" : "}");
			} else if (o instanceof List) {
				String sep = "[";
				for (Object v : (List<?>) o) {
					b.append(sep);
					sep = ",";
					write(v, b);
				}
				b.append(sep.equals("[") ? "[]" : "]");
			} else if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else if (o instanceof BigDecimal) {
				b.append(((BigDecimal) o).toPlainString());
			} else {
				b.append(o);
			}
		}
	}
}
