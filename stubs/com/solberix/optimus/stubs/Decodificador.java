/*
 * For each connected socket, a thread reads what the app writes, skips bytes until 0xFA, and
 * passes the next byte as the command code to responder. responder reads that command's parameters
 * and returns the reply. An open command stores the transponder and tuner. Later status replies
 * derive a quality byte from them: 95 minus 2 per transponder minus 15 per tuner, floored at 0, so
 * transponder 3 with tuner 0 gives 89. Channel and text commands only store values for getCanal
 * and getTexto, and unknown codes get F1.
 */
package com.solberix.optimus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in del decodificador satelital (el dispositivo, no el equipo real) detras de un adaptador
 * "FireFly": lee los comandos que BtDriver escribe en el socket RFCOMM y responde como esperan los
 * modelos GLA2, Lx y LRxx: F0 (comando aceptado), F2 (parametros aceptados, si el comando los
 * lleva) y F4 (funcion hecha) cerrando una respuesta del largo que cada comando espera.
 */
public class Decodificador {
	public static final String DIRECCION = "00:11:22:AA:BB:CC";
	private static final int ACK_CMD = 0xF0, ACK_PARAMS = 0xF2, ACK_FCNOK = 0xF4, NACK_CMD = 0xF1, NACK_PARAMS = 0xF3;
	/** El satelite lleva los transponders 1 a 32; abrir otro se rechaza con F3 (parametros rechazados). */
	public static final int TRANSPONDERS = 32;

	private static volatile Decodificador emparejado;

	private final long camId;
	private final long rxId;
	private int transponder;
	private int tuner;
	private volatile int canal = -1;
	private volatile String texto = "";

	public Decodificador(long camId, long rxId) {
		this.camId = camId;
		this.rxId = rxId;
	}

	/**
	 * Empareja un adaptador FireFly atendido por este decodificador, con el Bluetooth encendido.
	 */
	public void emparejar() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice fireFly = adapter.getRemoteDevice(DIRECCION);
		shadowOf(fireFly).setName("FireFly-7D3A");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(fireFly)));
		emparejado = this;
	}

	/**
	 * Calidad de senal que este decodificador mide en un transponder con un tuner.
	 */
	public static int calidad(int transponder, int tuner) {
		return Math.max(0, 95 - 2 * transponder - 15 * tuner);
	}

	public int getCanal() {
		return canal;
	}

	public String getTexto() {
		return texto;
	}

	static void conectado(ShadowBluetoothSocket socket) {
		final Decodificador decodificador = emparejado;
		if (decodificador == null) {
			return;
		}
		final DataInputStream comandos = new DataInputStream(socket.getOutputStreamSink());
		final OutputStream respuestas = socket.getInputStreamFeeder();
		Thread hilo = new Thread("Decodificador") {
			@Override
			public void run() {
				try {
					while (true) {
						if (comandos.readUnsignedByte() == 0xFA) {
							respuestas.write(decodificador.responder(comandos.readUnsignedByte(), comandos));
							respuestas.flush();
						}
					}
				} catch (IOException e) {
					// la app dejo de escribir: fin de la conexion
				}
			}
		};
		hilo.setDaemon(true);
		hilo.start();
	}

	private synchronized byte[] responder(int codigo, DataInputStream comandos) throws IOException {
		byte[] p;
		switch (codigo) {
			case 0x11: // hora, GLA2
			case 0x91: // hora, Lx y LRxx
				Calendar ahora = Calendar.getInstance();
				int anio = ahora.get(Calendar.YEAR);
				return new byte[] {(byte) ACK_CMD, (byte) (anio >> 8), (byte) anio, (byte) (ahora.get(Calendar.MONTH) + 1),
						(byte) ahora.get(Calendar.DAY_OF_MONTH), (byte) ahora.get(Calendar.HOUR_OF_DAY),
						(byte) ahora.get(Calendar.MINUTE), (byte) ahora.get(Calendar.SECOND), (byte) ACK_FCNOK};
			case 0x03: // estado GLA2: transponder tal cual, sin RX id
				return estado(37, false, 12, transponder, 29, -1, 35);
			case 0x83: // estado Lx: transponder desde 0
				return estado(47, false, 16, transponder - 1, 33, 40, 39);
			case 0x8A: // estado LRxx: [tuner], todo un byte despues por el F2
				leer(comandos, 1);
				return estado(48, true, 17, transponder - 1, 34, 41, 40);
			case 0x47: // abrir transponder GLA2: [txp]
				p = leer(comandos, 1);
				return abrir(p[0] & 0xFF, 0);
			case 0xA7: // abrir transponder Lx: [0, tuner, txp-1]
				p = leer(comandos, 3);
				return abrir((p[2] & 0xFF) + 1, p[1]);
			case 0xA0: // abrir transponder LRxx: [0, red, txp-1, tuner]
				p = leer(comandos, 4);
				return abrir((p[2] & 0xFF) + 1, p[3]);
			case 0x46: // canal de usuario GLA2: [alto, bajo]
			case 0xA6: // Lx: [alto, bajo, FF, FF]
			case 0x9F: // LRxx: [alto, bajo, FF, FF, tuner]
				p = leer(comandos, codigo == 0x46 ? 2 : codigo == 0xA6 ? 4 : 5);
				canal = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
				return aceptado();
			case 0x4A: // texto GLA2: [largo, texto]
			case 0xAA: // texto Lx y LRxx
				texto = new String(leer(comandos, comandos.readUnsignedByte()), StandardCharsets.ISO_8859_1);
				return aceptado();
			default:
				return new byte[] {(byte) NACK_CMD};
		}
	}

	private byte[] abrir(int transponder, int tuner) {
		if (transponder < 1 || transponder > TRANSPONDERS) {
			return new byte[] {(byte) ACK_CMD, (byte) NACK_PARAMS};
		}
		this.transponder = transponder;
		this.tuner = tuner;
		return aceptado();
	}

	private static byte[] aceptado() {
		return new byte[] {(byte) ACK_CMD, (byte) ACK_PARAMS, (byte) ACK_FCNOK};
	}

	private byte[] estado(int largo, boolean conParametros, int iTxp, int txp, int iCam, int iRx, int iCalidad) {
		byte[] r = new byte[largo];
		r[0] = (byte) ACK_CMD;
		if (conParametros) {
			r[1] = (byte) ACK_PARAMS;
		}
		r[iTxp] = (byte) txp;
		escribirId(r, iCam, camId);
		if (iRx >= 0) {
			escribirId(r, iRx, rxId);
		}
		r[iCalidad] = (byte) calidad(transponder, tuner);
		r[largo - 1] = (byte) ACK_FCNOK;
		return r;
	}

	private static void escribirId(byte[] r, int desde, long id) {
		for (int i = 5; i >= 0; i--) {
			r[desde + i] = (byte) id;
			id >>= 8;
		}
	}

	private static byte[] leer(DataInputStream comandos, int cantidad) throws IOException {
		byte[] p = new byte[cantidad];
		comandos.readFully(p);
		return p;
	}
}
