/*
 * Every request gets 200. /reset counts a restart, zeroes the query count and uptime, and sends no
 * body. Any other path counts a query and returns the status line.
 */
package com.solberix.optimus.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in del modem (el dispositivo, no el equipo real): servidor HTTP en 127.0.0.1. GET /reset
 * lo reinicia y responde 200; cualquier otro GET responde una linea JSON con su estado, seguida del
 * caracter que sendToModem(..., true) descarta.
 */
public class Modem implements HttpHandler {
	private final HttpServer server;
	private long inicio = System.currentTimeMillis();
	private int consultas;
	private int reinicios;

	/**
	 * puerto 0 toma uno libre.
	 */
	public Modem(int puerto) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void detener() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange intercambio) throws IOException {
		String cuerpo = "";
		if (intercambio.getRequestURI().getPath().equals("/reset")) {
			reinicios++;
			consultas = 0;
			inicio = System.currentTimeMillis();
		} else {
			consultas++;
			cuerpo = String.format("{\"estado\":\"conectado\",\"consultas\":%d,\"reinicios\":%d,\"segundosActivo\":%d};\n",
					consultas, reinicios, (System.currentTimeMillis() - inicio) / 1000);
		}
		byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
		intercambio.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream salida = intercambio.getResponseBody();
		salida.write(bytes);
		salida.close();
	}
}
