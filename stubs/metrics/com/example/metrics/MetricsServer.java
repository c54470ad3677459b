/*
 * Stand-in for the metrics server at api.metrics-sync.example, which can't be had here: an HTTPS server
 * on 127.0.0.1:443 that takes each POST to /scores/sync, keeps and prints the batch it received and answers 200.
 * Its key pair is the one that the JVM's javax.net.ssl.trustStore names (made by the build into target/).
 */
package com.example.metrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MetricsServer
{
	private final BlockingQueue<String> batches = new LinkedBlockingQueue<String>();
	private HttpsServer server;

	public void start() throws Exception
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/scores/sync", this::receive);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The next batch received, or null when none comes within the given seconds. */
	public String nextBatch(long seconds) throws InterruptedException
	{
		return batches.poll(seconds, TimeUnit.SECONDS);
	}

	private void receive(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; )
		{
			body.write(buffer, 0, n);
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
		String batch = body.toString("UTF-8");
		System.out.println("Metrics server received: " + batch);
		batches.add(batch);
	}
}
