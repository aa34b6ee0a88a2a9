/* Stand-in for the LifePass app service (app-service.appcloud.example, not to be had here): on
 * 127.0.0.1:443, over HTTPS with the certificate in ../app-service.p12, it answers
 * /api/getAppUrl.php?id=X from the table in ../apps.properties. */
package appservice;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppService {

	// The service's HTTPS server at its address, not yet started
	public static HttpsServer create() throws Exception {
		char[] password = "appservice".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/app-service/app-service.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		return server;
	}

	public static HttpServer start() throws Exception {
		Properties apps = new Properties();
		try (InputStream in = new FileInputStream("stubs/app-service/apps.properties")) {
			apps.load(in);
		}
		HttpServer server = create();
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
