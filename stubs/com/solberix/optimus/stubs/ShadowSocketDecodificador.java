/*
 * After the normal connect, hands the socket to Decodificador's reply thread.
 */
package com.solberix.optimus.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Sombra de Robolectric para BluetoothSocket (parte del anfitrion): Robolectric no lleva lista de
 * sockets, asi que al conectar entrega el socket al Decodificador emparejado.
 */
@Implements(BluetoothSocket.class)
public class ShadowSocketDecodificador extends ShadowBluetoothSocket {

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		Decodificador.conectado(this);
	}
}
