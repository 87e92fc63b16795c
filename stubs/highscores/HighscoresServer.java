package highscores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.beltavel.globechallenge.GlobalHighscoresActivity;
import eu.beltavel.globechallenge.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's highscores server: a plain HTTP server on 127.0.0.1 that answers the two
 * requests HttpHelper makes, keeping the scores in an in-memory H2 database.
 * - /highscores_insert.php?name&score&country&imei&hash keeps each device's best score and answers
 *   "OK<br>global position;country position".
 * - /gc.php?query&hash runs the app's query and answers "count<br>row<br>row...", a row being its
 *   columns joined by ';'.
 * Both check the hash that the app signs its request with. Start: see README.
 */
public class HighscoresServer {
	private final HttpServer server;
	private final Connection db;

	private HighscoresServer(int port) throws IOException, SQLException {
		db = DriverManager.getConnection("jdbc:h2:mem:");
		db.createStatement().execute("CREATE TABLE highscores (imei VARCHAR PRIMARY KEY, name VARCHAR, "
				+ "country VARCHAR, score INT)");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/highscores_insert.php", this::insert);
		server.createContext("/gc.php", this::query);
		server.start();
	}

	public static HighscoresServer start(int port) throws IOException, SQLException {
		return new HighscoresServer(port);
	}

	public void stop() throws SQLException {
		server.stop(0);
		db.close();
	}

	private static boolean signed(String text, String hash) {
		return Util.MD5(text + ";" + GlobalHighscoresActivity.PASS).equals(hash);
	}

	private void insert(HttpExchange exchange) throws IOException {
		Map<String, String> p = parameters(exchange);
		String answer = "Wrong hash";
		if (signed(p.get("name") + ";" + p.get("score") + ";" + p.get("country") + ";" + p.get("imei"),
				p.get("hash"))) {
			try {
				PreparedStatement merge = db.prepareStatement("MERGE INTO highscores KEY (imei) VALUES (?, ?, ?, "
						+ "GREATEST(?, COALESCE((SELECT score FROM highscores WHERE imei = ?), 0)))");
				merge.setString(1, p.get("imei"));
				merge.setString(2, p.get("name"));
				merge.setString(3, p.get("country"));
				merge.setInt(4, Integer.parseInt(p.get("score")));
				merge.setString(5, p.get("imei"));
				merge.executeUpdate();
				PreparedStatement position = db.prepareStatement("SELECT "
						+ "(SELECT COUNT(*) FROM highscores o WHERE o.score > h.score) + 1, "
						+ "(SELECT COUNT(*) FROM highscores o WHERE o.score > h.score AND o.country = h.country) + 1 "
						+ "FROM highscores h WHERE imei = ?");
				position.setString(1, p.get("imei"));
				ResultSet rs = position.executeQuery();
				rs.next();
				answer = "OK<br>" + rs.getInt(1) + ";" + rs.getInt(2);
			} catch (SQLException | RuntimeException e) {
				answer = "Error: " + e.getMessage();
			}
		}
		reply(exchange, answer);
	}

	private void query(HttpExchange exchange) throws IOException {
		Map<String, String> p = parameters(exchange);
		StringBuilder rows = new StringBuilder();
		int count = 0;
		if (signed(p.get("query"), p.get("hash"))) {
			try (ResultSet rs = db.createStatement().executeQuery(p.get("query"))) {
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					count++;
					rows.append("<br>");
					for (int i = 1; i <= columns; i++) {
						rows.append(i > 1 ? ";" : "").append(rs.getString(i));
					}
				}
			} catch (SQLException e) {
				count = 0;
				rows.setLength(0);
			}
		}
		reply(exchange, count + rows.toString());
	}

	private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = (text + "\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("Highscores stand-in listening on 127.0.0.1:" + port);
	}
}
