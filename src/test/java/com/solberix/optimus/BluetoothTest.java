/*
 * Robolectric tests that drive the bridge's Bluetooth calls against the Decodificador stub paired
 * as a device. Each measurement starts with startBluetooth, then getBluetoothInfo is polled until
 * its status leaves 3, joining the terminal text along the way. The results are then read from
 * getTransponders and from the stub's final state. A completed measurement ends with status 1; one
 * stopped through stopBluetooth ends with status 4.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.solberix.optimus.controllers.bluetooth.BtPlug;
import com.solberix.optimus.controllers.bluetooth.Globales;
import com.solberix.optimus.stubs.Arranque;
import com.solberix.optimus.stubs.Decodificador;

import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BluetoothTest extends OptimusLanzado {
	/**
	 * Given to the stub and expected back in each result as decimal strings produced by
	 * String.valueOf.
	 */
	private static final long CAM_ID = 0x0102030405L;
	private static final long RX_ID = 0x0A0B0C0D0EL;

	private final Decodificador decodificador = new Decodificador(CAM_ID, RX_ID);
	/**
	 * Appended to on every poll, so assertions search the joined text of all buffer pieces seen
	 * during the test.
	 */
	private String terminal = "";

	/**
	 * Builds the bridge's argument array: protocol, the stub's address, three empty strings, then
	 * the transponder list. For example, BtPlug.Lx with "[{...}]" gives
	 * "[<Lx>,\"<address>\",\"\",\"\",\"\",[{...}]]". An accepted start returns "9".
	 */
	private String startBluetooth(int protocolo, String transponders) {
		return puente.startBluetooth("[" + protocolo + ",\"" + Decodificador.DIRECCION + "\",\"\",\"\",\"\","
				+ transponders + "]");
	}

	/**
	 * Lee getBluetoothInfo, juntando las lineas de la terminal, hasta que el estado deja de ser 3.
	 */
	private int esperarFin() throws Exception {
		// A one-element array lets the lambda write the status. If the wait runs out, the last
		// status read is returned, and the caller's assertEquals then fails.
		final int[] estado = {3};
		Arranque.esperarHasta(() -> {
			JSONObject info = new JSONObject(puente.getBluetoothInfo());
			terminal += info.getString("buffer");
			// A reply without "status" counts as 3, so polling continues.
			estado[0] = info.optInt("status", 3);
			return estado[0] != 3;
		}, 120);
		return estado[0];
	}

	/**
	 * txpYCalidad holds transponder and quality pairs. For example, (3, q3, 7, q7) expects two
	 * listaSqf entries: entry 0 with nTxp 3 and value q3 as text, entry 1 with nTxp 7 and value
	 * q7.
	 */
	private static void assertBajada(JSONObject bajada, String camId, String rxId, int... txpYCalidad) throws Exception {
		JSONArray sqf = bajada.getJSONArray("listaSqf");
		assertEquals(txpYCalidad.length / 2, sqf.length());
		for (int i = 0; i < sqf.length(); i++) {
			assertEquals(txpYCalidad[2 * i], sqf.getJSONObject(i).getInt("nTxp"));
			assertEquals(String.valueOf(txpYCalidad[2 * i + 1]), sqf.getJSONObject(i).getString("value"));
		}
		assertEquals(camId, bajada.getString("camId"));
		assertEquals(rxId, bajada.getString("rxId"));
	}

	@Test
	public void getPairedDevicesListaElFireFly() throws Exception {
		decodificador.emparejar();
		JSONArray dispositivos = new JSONArray(puente.getPairedDevices());
		assertEquals(1, dispositivos.length());
		assertEquals("FireFly-7D3A", dispositivos.getJSONObject(0).getString("deviceName"));
		assertEquals(Decodificador.DIRECCION, dispositivos.getJSONObject(0).getString("deviceAddress"));
	}

	@Test
	public void medicionLxCompleta() throws Exception {
		decodificador.emparejar();
		// Lx with two transponders yields exactly one result, "bajada0", holding both qualities
		// measured on tuner 0.
		assertEquals("9", startBluetooth(BtPlug.Lx, "[{\"nTxp\":3,\"region\":1},{\"nTxp\":7,\"region\":2}]"));
		assertEquals(1, esperarFin());
		int sqf3 = Decodificador.calidad(3, 0);
		int sqf7 = Decodificador.calidad(7, 1);
		assertTrue(terminal, terminal.contains("BAJADA: 1\n"));
		assertTrue(terminal, terminal.contains("TXP: 3  SQF: " + sqf3 + "\n"));
		assertTrue(terminal, terminal.contains("TXP: 7  SQF: " + sqf7 + "\n"));
		JSONObject resultado = new JSONObject(puente.getTransponders());
		assertEquals(1, resultado.length());
		assertBajada(resultado.getJSONObject("bajada0"), String.valueOf(CAM_ID), String.valueOf(RX_ID), 3, sqf3, 7, sqf7);
		// After the measurement the stub must be left on CANAL_FINAL with no pending text.
		assertEquals(Globales.CANAL_FINAL, decodificador.getCanal());
		assertEquals("", decodificador.getTexto());
	}

	@Test
	public void medicionGla2SinRxId() throws Exception {
		decodificador.emparejar();
		// el ultimo transponder no esta en el satelite: se mide -1 y se guarda lo demas
		assertEquals("9", startBluetooth(BtPlug.GLA2, "[{\"nTxp\":12,\"region\":5},{\"nTxp\":40,\"region\":5}]"));
		assertEquals(1, esperarFin());
		JSONObject resultado = new JSONObject(puente.getTransponders());
		// Expects an empty rxId, and -1 as the value for transponder 40.
		assertBajada(resultado.getJSONObject("bajada0"), String.valueOf(CAM_ID), "", 12, Decodificador.calidad(12, 0), 40, -1);
		assertEquals(Globales.CANAL_FINAL, decodificador.getCanal());
	}

	@Test
	public void medicionLRxxUnaBajadaPorTuner() throws Exception {
		decodificador.emparejar();
		// LRxx measures every transponder on each of two tuners, giving "bajada0" and "bajada1",
		// each with the stub's quality for that tuner index.
		assertEquals("9", startBluetooth(BtPlug.LRxx, "[{\"nTxp\":2,\"region\":1},{\"nTxp\":9,\"region\":1}]"));
		assertEquals(1, esperarFin());
		assertTrue(terminal, terminal.contains("BAJADA: 2\n"));
		JSONObject resultado = new JSONObject(puente.getTransponders());
		assertEquals(2, resultado.length());
		for (int tuner = 0; tuner < 2; tuner++) {
			assertBajada(resultado.getJSONObject("bajada" + tuner), String.valueOf(CAM_ID), String.valueOf(RX_ID),
					2, Decodificador.calidad(2, tuner), 9, Decodificador.calidad(9, tuner));
		}
	}

	@Test
	public void stopBluetoothCancelaLaMedicion() throws Exception {
		decodificador.emparejar();
		assertEquals("9", startBluetooth(BtPlug.Lx, "[{\"nTxp\":3,\"region\":1},{\"nTxp\":4,\"region\":1}]"));
		// Waits until the terminal shows the connection to transponder 3, so the stop lands in the
		// middle of a measurement.
		assertTrue(Arranque.esperarHasta(() -> {
			terminal += new JSONObject(puente.getBluetoothInfo()).getString("buffer");
			return terminal.contains("Conectando TXP 3");
		}, 60));
		assertEquals("Ok", puente.stopBluetooth());
		assertEquals(4, esperarFin());
	}

	@Test
	public void startBluetoothSinFireFlyOConDatosMalos() throws Exception {
		// The only bonded device is a non-stub one. Both a short array and a full request then
		// return "0", and text that is not a JSON array returns "Error".
		BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice auriculares = adaptador.getRemoteDevice("00:22:33:44:55:66");
		shadowOf(auriculares).setName("Auriculares");
		shadowOf(adaptador).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(auriculares)));
		assertEquals("0", puente.startBluetooth("[" + BtPlug.Lx + "]"));
		assertEquals("0", startBluetooth(BtPlug.Lx, "[{\"nTxp\":3,\"region\":1}]"));
		assertEquals("Error", puente.startBluetooth("Lx"));
	}
}
