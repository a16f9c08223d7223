/*
 * Constants shared by the Bluetooth measurement code; the private constructor prevents instances.
 */
package com.solberix.optimus.controllers.bluetooth;

/**
 * Tiempos y valores comunes de la medicion por Bluetooth.
 */
public final class Globales {
	/** Milisegundos que un comando espera su respuesta. */
	public static final long TIMEOUT_BLUETOOTH = 3000;
	/** Milisegundos que se le dan a un transponder para sintonizar. */
	public static final long ESPERA_SINTONIA_TRANSPONDER = 2000;
	/** Canal de usuario en el que queda el decodificador al terminar una medicion. */
	public static final int CANAL_FINAL = 100;

	private Globales() {
	}
}
