/*
 * Robolectric tests for the bridge's Wi-Fi, modem, SMS and signal calls. Each call's reply is read
 * as the last javascript: URL loaded in the Optimus view after the main looper is idled. Android
 * managers are replaced by Robolectric shadows, the modem by the Modem stub, and incoming SMS by
 * hand-built SMS_RECEIVED broadcasts.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.solberix.optimus.stubs.Arranque;
import com.solberix.optimus.stubs.Modem;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.SignalStrengthBuilder;

public class ConexionesTest extends OptimusLanzado {

	/**
	 * Expected URLs are compared as exact strings, so key order and number-versus-string
	 * formatting in the JSON must match what the native side produces.
	 */
	private String callback(String json) {
		return "javascript:doCallback(" + json + ")";
	}

	@Test
	public void connectToModemUneLaRedYIsConnectedYConnectAndReturnLaVen() {
		// Each Wi-Fi call has its own secondAction: "2" for connectToModem, "1" for isConnected
		// and "3" for connectAndReturn.
		puente.connectToModem("ModemCliente", "clave123", 1);
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"result\":true,\"secondAction\":\"2\"}"), ultima(opt));
		WifiManager wifi = (WifiManager) optimus.getSystemService(Context.WIFI_SERVICE);
		int red = wifi.getConnectionInfo().getNetworkId();
		// The stored key is expected wrapped in double quotes.
		assertEquals("\"clave123\"", shadowOf(wifi).getWifiConfiguration(red).preSharedKey);
		puente.isConnected();
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"result\":true,\"secondAction\":\"1\"}"), ultima(opt));
		puente.connectAndReturn("ModemCliente", "clave123", 1);
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"result\":true,\"secondAction\":\"3\"}"), ultima(opt));
		// conectado a otra red: se une a la pedida
		puente.connectToModem("OtroModem", "clave456", 1);
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"result\":true,\"secondAction\":\"2\"}"), ultima(opt));
		// While already connected to ModemCliente, asking for OtroModem must switch the active
		// SSID.
		assertEquals("\"OtroModem\"", wifi.getConnectionInfo().getSSID());
	}

	@Test
	public void tipoDeRedDesconocidoSeRechazaSinConectar() {
		// Network type 5 is rejected. The isConnected false that follows shows no connection was
		// made.
		puente.connectAndReturn("ModemCliente", "clave123", 5);
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"result\":false,\"secondAction\":\"3\"}"), ultima(opt));
		puente.isConnected();
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"result\":false,\"secondAction\":\"1\"}"), ultima(opt));
	}

	@Test
	public void scanWiFiListaLasRedesYPideLaClaveDeLasSeguras() throws Exception {
		WifiManager wifi = (WifiManager) optimus.getSystemService(Context.WIFI_SERVICE);
		// The duplicate "Casa" entry is expected to appear once, with the list keeping first-seen
		// order.
		shadowOf(wifi).setScanResults(Arrays.asList(red("Abierta", "[ESS]"), red("Casa", "[WPA2-PSK-CCMP][ESS]"),
				red("Casa", "[WPA2-PSK-CCMP][ESS]"), red("Vieja", "[WEP][ESS]")));
		puente.scanWiFi();
		idle();
		AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Abierta", "Casa", "Vieja"), Arrays.asList(shadowOf(lista).getItems()));
		// Index 2 is the WEP network, so a password dialog must appear; its callback carries type
		// 2 and secondAction "10".
		shadowOf(lista).clickOnItem(2);
		idle();
		AlertDialog clave = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(clave).getView()).setText("secreta");
		clave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"networkData\":{\"ssID\":\"Vieja\",\"pass\":\"secreta\",\"type\":2},"
				+ "\"secondAction\":\"10\"}"), ultima(opt));
		// The same list is reused. The open network at index 0 connects immediately with an empty
		// pass and type 0, with no dialog.
		shadowOf(lista).clickOnItem(0);
		idle();
		assertEquals(callback("{\"action\":\"WiFi\",\"networkData\":{\"ssID\":\"Abierta\",\"pass\":\"\",\"type\":0},"
				+ "\"secondAction\":\"10\"}"), ultima(opt));
	}

	/**
	 * Only SSID and capabilities are set, since those are the only fields the list code is
	 * exercised with here.
	 */
	private static ScanResult red(String ssid, String capacidades) {
		ScanResult red = new ScanResult();
		red.SSID = ssid;
		red.capabilities = capacidades;
		return red;
	}

	@Test
	public void sendToModemYResetModemHablanConElModem() throws Exception {
		// The stub is stopped in finally, so a failed assertion does not leave it running.
		Modem modem = new Modem(0);
		try {
			puente.sendToModem(modem.getUrl() + "/estado", "5", true);
			idle();
			JSONObject respuesta = argumento(opt, "doCallback");
			assertEquals("5", respuesta.getString("secondAction"));
			assertEquals("conectado", respuesta.getJSONObject("modemData").getString("estado"));
			puente.sendToModem(modem.getUrl() + "/estado", "7", false);
			idle();
			// A count of 2 shows the stub answered both queries in this test.
			assertEquals(2, argumento(opt, "doCallback").getJSONObject("modemData").getInt("consultas"));
			puente.resetModem(modem.getUrl() + "/reset", "6");
			idle();
			assertEquals(callback("{\"action\":\"modem\",\"secondAction\":\"6\",\"responseOk\":true}"), ultima(opt));
		} finally {
			modem.detener();
		}
	}

	@Test
	public void modemInalcanzableDaMenosUno() throws Exception {
		Modem modem = new Modem(0);
		String url = modem.getUrl();
		// Stopping the stub before the call leaves the URL unreachable, so the reply is
		// secondAction "-1" with no modemData.
		modem.detener();
		puente.sendToModem(url + "/estado", "5", true);
		idle();
		assertEquals(callback("{\"action\":\"modem\",\"secondAction\":\"-1\"}"), ultima(opt));
	}

	@Test
	public void sendSMSAvisaSiSeEnvioONo() throws Exception {
		puente.sendSMS("1155550000", "OT 4471 cerrada");
		ShadowSmsManager.TextSmsParams enviado = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1155550000", enviado.getDestinationAddress());
		assertEquals("OT 4471 cerrada", enviado.getText());
		// The sent PendingIntent is fired by hand with a result code. RESULT_OK must give result
		// true; radio off and limit exceeded must give false. secondAction here is the number 2,
		// not a string.
		enviado.getSentIntent().send(Activity.RESULT_OK);
		idle();
		assertEquals(callback("{\"action\":\"sms\",\"result\":true,\"secondAction\":2}"), ultima(opt));
		puente.sendSMS("1155550000", "OT 4472 cerrada");
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(SmsManager.RESULT_ERROR_RADIO_OFF);
		idle();
		assertEquals(callback("{\"action\":\"sms\",\"result\":false,\"secondAction\":2}"), ultima(opt));
		puente.sendSMS("1155550000", "OT 4473 cerrada");
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(SmsManager.RESULT_ERROR_LIMIT_EXCEEDED);
		idle();
		assertEquals(callback("{\"action\":\"sms\",\"result\":false,\"secondAction\":2}"), ultima(opt));
	}

	@Test
	public void smsRecibidoFopLlegaALaPaginaYOtroNo() throws Exception {
		// The first message is given time to be handled before the count is taken, so any URL it
		// caused is already counted.
		optimus.sendBroadcast(smsRecibido("HOLA"));
		Arranque.esperar(500);
		int antes = opt.size();
		optimus.sendBroadcast(smsRecibido("FOP12\nOT4471"));
		assertTrue(Arranque.esperarHasta(() -> opt.size() > antes, 10));
		assertEquals(antes + 1, opt.size());
		// Exactly one new URL is expected, with the message lines joined: "FOP12\nOT4471" becomes
		// "FOP12OT4471".
		assertEquals(callback("{\"action\":\"sms\",\"result\":\"FOP12OT4471\",\"secondAction\":1}"), ultima(opt));
	}

	/**
	 * Difusion SMS_RECEIVED con un PDU SMS-DELIVER de texto GSM de 7 bits.
	 */
	private static Intent smsRecibido(String texto) {
		// Builds one PDU by hand and wraps it in the "pdus" extra that SMS_RECEIVED broadcasts
		// carry.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // sin SMSC
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(10); // remitente 1155550000, numeros semi-octetos invertidos
		pdu.write(0x81);
		pdu.writeBytes(new byte[] {0x11, 0x55, 0x55, 0x00, 0x00});
		pdu.write(0x00); // PID
		pdu.write(0x00); // DCS: 7 bits
		pdu.writeBytes(new byte[] {0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00}); // 2026-12-14 12:00:00
		// The length byte counts characters, not packed bytes.
		pdu.write(texto.length());
		int acumulado = 0;
		int bits = 0;
		for (char c : texto.toCharArray()) {
			// Packs 7-bit characters: each one is shifted in at the current bit offset, and full
			// bytes are written from the low end. For "HO", 'H' fills bits 0–6 and the low bit of
			// 'O' becomes bit 7 of the first byte. The remaining 6 bits form a second byte.
			acumulado |= c << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acumulado & 0xFF);
				acumulado >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits of the last character make one final partial byte.
		if (bits > 0) {
			pdu.write(acumulado);
		}
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()});
	}

	@Test
	public void getSignalLevelDaLaUltimaSenal() {
		// The listener is started first, then the shadow signal is set; idling delivers the
		// change.
		puente.sSignalObtaining();
		idle();
		TelephonyManager telefono = (TelephonyManager) optimus.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telefono).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-79).build()))
				.build());
		idle();
		// With an RSSI of -79, the bridge is expected to report "17".
		assertEquals("17", puente.getSignalLevel());
	}
}
