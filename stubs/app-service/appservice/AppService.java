/* Stand-in for the LifePass app service (app-service.appcloud.example, not to be had here): on
 * 127.0.0.1:80 it answers /api/getAppUrl.php?id=X from the table in ../apps.properties. */
package appservice;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

public class AppService {

	public static HttpServer start() throws IOException {
		Properties apps = new Properties();
		try (InputStream in = new FileInputStream("stubs/app-service/apps.properties")) {
			apps.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/getAppUrl.php", exchange -> {
			String id = "";
			String query = exchange.getRequestURI().getQuery();
			for (String pair : (query == null ? "" : query).split("&")) {
				if (pair.startsWith("id=")) {
					id = pair.substring(3);
				}
			}
			String url = apps.getProperty(id, "");
			byte[] body = ("{\"err_code\":" + (url.isEmpty() ? 1 : 2) + ",\"url\":\"" + url + "\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
