/*
 * Reads from one connected RFCOMM socket on its own thread. run blocks on the input stream and
 * hands each chunk and its byte count to BtDriver.dataReceived. Other threads may call write
 * meanwhile. cancel closes the socket, which makes a blocked read throw and ends the loop.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.solberix.optimus.controllers.log.Logg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lee el socket RFCOMM y entrega cada lectura a BtDriver.dataReceived hasta que el flujo termina o
 * falla.
 */
public class ConnectedThread extends Thread {
	private final BluetoothSocket socket;
	private final BtDriver driver;

	public ConnectedThread(BluetoothSocket socket, BtDriver driver) {
		super("ConnectedThread");
		this.socket = socket;
		this.driver = driver;
	}

	@Override
	public void run() {
		// The buffer is reused for every read, so the driver must use or copy the first cantidad
		// bytes before returning.
		byte[] buffer = new byte[1024];
		try {
			InputStream entrada = socket.getInputStream();
			int cantidad;
			// -1 means the remote side closed the stream; the loop then ends without logging.
			while ((cantidad = entrada.read(buffer)) != -1) {
				driver.dataReceived(buffer, cantidad);
			}
		} catch (IOException e) {
			Logg.error("Fin de lectura: " + e.getMessage(), "ConnectedThread.run");
		}
	}

	public void write(byte[] bytes) throws IOException {
		OutputStream salida = socket.getOutputStream();
		salida.write(bytes);
		salida.flush();
	}

	public void cancel() {
		try {
			socket.close();
		} catch (IOException e) {
			Logg.error("Error cerrando socket: " + e.getMessage(), "ConnectedThread.cancel");
		}
	}
}
