package beamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the beam server, which can't be had. It listens on this machine and keeps, in
 * memory, each id's registered digest list and the uploaded pictures:
 * POST /register?idar=ID with the comma-separated digests answers the beam's URL, /beam/ID;
 * POST /upload?digest=D with a picture's bytes keeps it;
 * GET /beam/ID answers the digest list, and GET /beam/ID/D each of its pictures.
 * Run alone: java -cp target/classes beamserver.BeamServer [port], 8080 by default.
 */
public class BeamServer {

	public final Map<String, String> beams = new ConcurrentHashMap<>();
	public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
	private final HttpServer server;

	public BeamServer(final int port) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/** The address that the app's "picturebeam.server" setting takes. */
	public String url() {
		return "http://localhost:" + this.server.getAddress().getPort() + "/";
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final String query = exchange.getRequestURI().getRawQuery();
		final String value = query == null ? null : URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
		final byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer = null;
		if (path.equals("/register") && value != null) {
			this.beams.put(value, new String(body, StandardCharsets.UTF_8));
			answer = ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/beam/" + value).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/upload") && value != null) {
			this.pictures.put(value, body);
			answer = new byte[0];
		} else if (path.startsWith("/beam/")) {
			final String[] parts = path.substring("/beam/".length()).split("/");
			final String digests = this.beams.get(parts[0]);
			if (digests != null && parts.length == 1) {
				answer = digests.getBytes(StandardCharsets.UTF_8);
			} else if (digests != null && parts.length == 2 && Arrays.asList(digests.split(",")).contains(parts[1])) {
				answer = this.pictures.get(parts[1]);
			}
		}
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
		if (answer != null) {
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	public static void main(final String[] args) throws IOException {
		final BeamServer server = new BeamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Beam server at " + server.url());
	}
}
