/*
 * Robolectric tests that drive the launched Optimus activity through its JavaScript bridge, the
 * way a page would. Each test calls puente methods, runs the queued main-thread work with idle(),
 * and then inspects the toasts, dialogs, started intents or javascript: URLs that reached the TOA
 * view (toa) and the Optimus view (opt). ultima gives the latest URL in such a list. argumento
 * gives the JSON object passed to a named callback. Most checks come after idle(), so the work the
 * bridge queued on the main looper has already run when the state is read.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solberix.optimus.cam.Camara;
import com.solberix.optimus.qr.Qr;
import com.solberix.optimus.stubs.Arranque;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OptimusTest extends OptimusLanzado {

	@Test
	public void arrancaConElPuenteEnAmbasVistasYSusPaginas() {
		// The object registered as "Android" in the TOA view must be the same one Arranque.puente
		// reads from the Optimus view, so both pages talk to one JSInterface.
		assertSame(puente, shadowOf(Arranque.vista(optimus, R.id.contenedorToa)).getJavascriptInterface("Android"));
		// Index 0 is the first URL each view loaded, so each view must have started on its own
		// configured page before any callback URLs were appended.
		assertEquals(optimus.getString(R.string.url_toa), toa.get(0));
		assertEquals(optimus.getString(R.string.url_optimus), opt.get(0));
	}

	@Test
	public void makeToastEsLargoSoloConDuracionUno() {
		// Only the durations 1 and 2 are exercised: 1 must give LENGTH_LONG and 2 LENGTH_SHORT.
		puente.makeToast("Medicion guardada", 1);
		assertEquals("Medicion guardada", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		puente.makeToast("Corto", 2);
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void progressDialogSeMuestraCambiaYSeOculta() {
		// No dialog exists yet when changeMsgProgressDialog is called, and the test still expects
		// it to show one.
		puente.changeMsgProgressDialog("Buscando", "Bluetooth");
		idle();
		ProgressDialog dialogo = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		puente.showProgressDialog("Midiendo TXP 3", "Espere");
		idle();
		// showProgressDialog must reuse the dialog already showing instead of opening a second
		// one, so the latest dialog is still the one captured above.
		assertSame(dialogo, ShadowDialog.getLatestDialog());
		// The argument order is message first, title second: "Espere" ends up as the title.
		assertEquals("Espere", shadowOf(dialogo).getTitle());
		assertEquals("Midiendo TXP 3", shadowOf(dialogo).getMessage());
		puente.hideProgressDialog();
		idle();
		assertFalse(dialogo.isShowing());
	}

	@Test
	public void okDialogSeCierraConSuBoton() {
		// As with the progress dialog, the first argument is the message and the second the title.
		puente.showOkDialog("Medicion terminada", "Optimus");
		idle();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Optimus", shadowOf(dialogo).getTitle());
		assertEquals("Medicion terminada", shadowOf(dialogo).getMessage());
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialogo.isShowing());
	}

	@Test
	public void botonVolverRetrocedeEnTOAHastaQueSeQuita() {
		WebView vistaToa = Arranque.vista(optimus, R.id.contenedorToa);
		// With two history entries there is exactly one step back. Of the two clicks below, only
		// the first may reach goBack, which is why the invocation count must be 1, not 2.
		shadowOf(vistaToa).pushEntryToHistory("file:///toa/ordenes.html");
		shadowOf(vistaToa).pushEntryToHistory("file:///toa/orden.html");
		Button volver = (Button) optimus.findViewById(R.id.btnVolverToa);
		volver.performClick();
		volver.performClick();
		assertEquals(1, shadowOf(vistaToa).getGoBackInvocations());
		// Hiding the button takes effect only after idle(), and it must use GONE rather than
		// INVISIBLE.
		puente.removeTOABackBtn();
		idle();
		assertEquals(View.GONE, volver.getVisibility());
	}

	@Test
	public void fotoTomadaVaALaVistaDelModoDeCamara() throws Exception {
		// The setUrl value picks which view gets the photo callback: 1 sends it to the TOA list
		// here, 0 sends it to the Optimus list further down.
		puente.setUrl(1);
		puente.takePicture();
		Intent captura = shadowOf(optimus).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
		// The capture intent names the target file in EXTRA_OUTPUT. The test plays the camera app
		// by writing a 40 by 40 JPEG there itself before delivering RESULT_OK.
		File foto = new File(((Uri) captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(foto.getName().endsWith(".jpg"));
		escribirJpeg(foto, 40);
		// The file bytes are read before the result is delivered, because the callback's base64
		// must decode to exactly these bytes and report width 40.
		byte[] bytes = Files.readAllBytes(foto.toPath());
		shadowOf(optimus).receiveResult(captura, Activity.RESULT_OK, null);
		idle();
		JSONObject datos = argumento(toa, "callbackPhoto");
		assertArrayEquals(bytes, Base64.decode(datos.getString("base64"), Base64.DEFAULT));
		assertEquals(40, datos.getInt("width"));

		puente.setUrl(0);
		puente.takePicture();
		// A cancelled capture must still answer, with callbackPhoto(null) on the Optimus view.
		shadowOf(optimus).receiveResult(shadowOf(optimus).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("javascript:callbackPhoto(null)", ultima(opt));
	}

	@Test
	public void returnPhotoRecomprimeLaFotoGrande() throws Exception {
		// A 200 by 200 noise JPEG at quality 100 exceeds Camara.MAX_FILE_SIZE, which the next line
		// asserts, so returnPhoto has to recompress it.
		File foto = new File(optimus.getCacheDir(), "grande.jpg");
		escribirJpeg(foto, 200);
		assertTrue(foto.length() > Camara.MAX_FILE_SIZE);
		puente.returnPhoto("file://" + foto.getPath());
		idle();
		JSONObject datos = argumento(opt, "callbackPhoto");
		assertEquals("file://" + foto.getPath(), datos.getString("url"));
		assertTrue(datos.getLong("length") <= Camara.MAX_FILE_SIZE);
		// The reported length equals the file's size after the call, so the smaller JPEG is
		// written back over the same path. The base64 carries the same bytes, and the height stays
		// 200.
		assertEquals(foto.length(), datos.getLong("length"));
		assertEquals(foto.length(), Base64.decode(datos.getString("base64"), Base64.DEFAULT).length);
		assertEquals(200, datos.getInt("height"));

		// ni con calidad 0 entra en el limite: va la mas chica
		escribirJpeg(foto, 1200);
		// Here the callback must still arrive, with a length above the limit equal to the
		// rewritten file's size and the width unchanged at 1200.
		puente.returnPhoto("file://" + foto.getPath());
		idle();
		datos = argumento(opt, "callbackPhoto");
		assertTrue(datos.getLong("length") > Camara.MAX_FILE_SIZE);
		assertEquals(foto.length(), datos.getLong("length"));
		assertEquals(1200, datos.getInt("width"));
	}

	/**
	 * Random noise barely compresses, so the file size grows with lado squared. Seeding Random
	 * with lado gives the same pixels for each size on every run.
	 */
	private static void escribirJpeg(File archivo, int lado) throws Exception {
		Bitmap ruido = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
		Random azar = new Random(lado);
		for (int x = 0; x < lado; x++) {
			for (int y = 0; y < lado; y++) {
				// ORing in 0xFF000000 forces full alpha, so every pixel is opaque whatever nextInt
				// returned.
				ruido.setPixel(x, y, azar.nextInt() | 0xFF000000);
			}
		}
		FileOutputStream salida = new FileOutputStream(archivo);
		ruido.compress(Bitmap.CompressFormat.JPEG, 100, salida);
		salida.close();
	}

	@Test
	public void posicionDelGpsVuelveAlCallbackPedido() throws Exception {
		// The caller chooses the callback name, and the position must come back under that name.
		puente.getCurrentPosition("recibirPosicion");
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(-34.5);
		fijo.setLongitude(-58.25);
		fijo.setTime(1765700000000L);
		// The simulated GPS fix goes to the location manager's listeners, which is the path the
		// pending request has to receive it on. Latitude, longitude and time come back as strings,
		// with the time in raw milliseconds.
		shadowOf((LocationManager) optimus.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
		idle();
		JSONObject posicion = argumento(opt, "recibirPosicion");
		assertEquals("-34.5", posicion.getString("latitude"));
		assertEquals("-58.25", posicion.getString("longitude"));
		assertEquals("1765700000000", posicion.getString("timestamp"));
	}

	@Test
	public void persistLoggEscribeEnElLogDelDia() throws Exception {
		// The message already carries its " - 3 [web]:" prefix. The expected line is a timestamp
		// with milliseconds, then the message unchanged, then a newline.
		puente.persistLogg(" - 3 [web]: orden 4471 cerrada");
		File log = new File(Environment.getExternalStorageDirectory(),
				"ZENIT/debugZenit_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		String texto = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// (?s) lets .* span the other lines that may already be in the day's file.
		assertTrue(texto, texto.matches(
				"(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} - 3 \\[web\\]: orden 4471 cerrada\\n.*"));
	}

	@Test
	public void getOfflineTablesDevuelveElAssetYNullSiFalta() throws Exception {
		// getOfflineTables returns the asset's JSON as text, which must contain a tablas key. A
		// missing asset must give null from loadJsonFromAsset rather than throw.
		assertTrue(new JSONObject(puente.getOfflineTables()).has("tablas"));
		assertNull(optimus.loadJsonFromAsset("no-existe.json"));
	}

	@Test
	public void hasConnectionMiraLaRedActivaEIsConnectedViaWifiLaWifi() {
		// Robolectric starts with an active connected mobile network and a WiFi entry that is not
		// connected, hence hasConnection true and isConnectedViaWIFI false.
		ConnectivityManager conectividad = (ConnectivityManager) optimus.getSystemService(Context.CONNECTIVITY_SERVICE);
		assertTrue(puente.hasConnection());
		assertFalse(puente.isConnectedViaWIFI());
		shadowOf(conectividad.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(true);
		assertTrue(puente.isConnectedViaWIFI());
		// With no active network, hasConnection must be false even though the WiFi entry is still
		// marked connected.
		shadowOf(conectividad).setActiveNetworkInfo(null);
		assertFalse(puente.hasConnection());
		// un equipo con solo WiFi
		shadowOf(conectividad).clearAllNetworks();
		shadowOf(conectividad).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(puente.isConnectedViaWIFI());
	}

	@Test
	public void disconnectWifiApagaLaWifiYAvisa() throws Exception {
		WifiManager wifi = (WifiManager) optimus.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		puente.disconnectWifi();
		// The callback only arrives after real time passes, so the test polls for up to 90
		// seconds; esperarHasta also advances the main looper while it waits.
		assertTrue(Arranque.esperarHasta(() -> ultima(opt).startsWith("javascript:doCallback"), 90));
		// The page must receive exactly this JSON, with result false and secondAction 4, and the
		// WiFi must end up disabled.
		assertEquals("javascript:doCallback({\"action\":\"WiFi\",\"result\":false,\"secondAction\":4})", ultima(opt));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void qrDeLaCamaraLlegaAOptimus() throws Exception {
		puente.startQR();
		Intent pedido = shadowOf(optimus).getNextStartedActivityForResult().intent;
		// Building Qr from the started intent plays the scanner activity. Its private camera field
		// is read by reflection so the test can feed it preview frames of the camera's own preview
		// size.
		Qr qr = Robolectric.buildActivity(Qr.class, pedido).setup().get();
		Camera camara = ReflectionHelpers.getField(qr, "camera");
		Camera.Size tamanio = camara.getParameters().getPreviewSize();
		// A blank frame must leave the scanner running, while the next frame, holding the QR code
		// of OT-4471, must finish it.
		shadowOf(camara).invokePreviewCallback(cuadroNv21(null, tamanio.width, tamanio.height));
		assertFalse(qr.isFinishing());
		shadowOf(camara).invokePreviewCallback(cuadroNv21("OT-4471", tamanio.width, tamanio.height));
		assertTrue(qr.isFinishing());
		// The scanner's own result code and intent are handed back to Optimus, as the system
		// would, and the text reaches doCallback with secondAction 2.
		shadowOf(optimus).receiveResult(pedido, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
		idle();
		assertEquals("javascript:doCallback({\"action\":\"QR\",\"result\":\"OT-4471\",\"secondAction\":2})", ultima(opt));

		// A cancelled scan still calls doCallback, with result null.
		shadowOf(optimus).receiveResult(pedido, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("javascript:doCallback({\"action\":\"QR\",\"result\":null,\"secondAction\":2})", ultima(opt));
	}

	/**
	 * Cuadro NV21 en blanco, o con el codigo QR del texto.
	 */
	private static byte[] cuadroNv21(String texto, int ancho, int alto) throws Exception {
		// NV21 is a full-size luma plane followed by an interleaved chroma plane half that size,
		// so it takes width*height*3/2 bytes. For example, 640 by 480 gives 460800.
		byte[] cuadro = new byte[ancho * alto * 3 / 2];
		// 128 is neutral chroma, so the colour part stays grey; the loop below overwrites only the
		// luma plane.
		Arrays.fill(cuadro, (byte) 128);
		// The QR matrix is encoded at the frame's own size, so x and y index it directly.
		BitMatrix qr = texto == null ? null : new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, ancho, alto);
		for (int y = 0; y < alto; y++) {
			for (int x = 0; x < ancho; x++) {
				// QR modules become luma 0 and everything else 255; with no text every pixel is
				// 255, a blank white frame.
				cuadro[y * ancho + x] = (byte) (qr != null && qr.get(x, y) ? 0 : 255);
			}
		}
		return cuadro;
	}
}
