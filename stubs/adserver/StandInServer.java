/*
 * Stand-in for the ad servers that the SDKs talk to (ads.brarotra.example, www.adhost.example and
 * servicedb.adhost.example), which can't be had here. It serves HTTPS on 127.0.0.1:443; the JVM's
 * hosts file (stubs/hosts) points those names here and its trust store (stubs/truststore.p12)
 * trusts its certificate. /load answers from the zone files in stubs/zones, other GETs from the
 * files in stubs/files, POSTs with an empty 200. Every request is recorded for the caller to read.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer
{
	private static final String DIR = "stubs/";
	private static final char[] PASSWORD = "standin".toCharArray();
	/** "METHOD host/path?query body", in the order they arrived. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static HttpsServer server;

	public static synchronized void start() throws Exception
	{
		if (server != null)
		{
			return;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(DIR + "keystore.p12"), PASSWORD);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
		server.start();
	}

	/** The recorded requests that contain the given text. */
	public static List<String> requestsWith(String text)
	{
		List<String> found = new ArrayList<String>();
		synchronized (requests)
		{
			for (String request : requests)
			{
				if (request.contains(text))
				{
					found.add(request);
				}
			}
		}
		return found;
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(read(exchange.getRequestBody()), "UTF-8");
		requests.add(method + " " + exchange.getRequestHeaders().getFirst("Host") + path
				+ (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
		int status = 200;
		byte[] out = new byte[0];
		if (method.equals("GET"))
		{
			File file = new File(DIR + "files" + path);
			if (path.equals("/load"))
			{
				String zone = query == null ? "" : query.replaceAll("(^|.*&)zone=([^&]*).*", "$2");
				file = new File(DIR + "zones/" + zone + ".json");
				if (!file.isFile())
				{
					status = 404;
					out = ("{\"error\":1,\"message\":\"unknown zone " + zone + "\"}").getBytes("UTF-8");
				}
			}
			if (file.isFile())
			{
				out = Files.readAllBytes(file.toPath());
			}
			else if (status == 200)
			{
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
