/*
 * Exposes Java methods to JavaScript running in the app's web views, each marked
 * @JavascriptInterface, and forwards them to the Optimus activity or to Wi-Fi, Bluetooth, camera,
 * QR, SMS, signal and modem helpers. Results come back in two ways: some methods return a String
 * or boolean directly, and the rest build a JSONObject and hand it to activity.doCallback. Those
 * callback objects carry an "action" such as "WiFi" or "modem" and a "secondAction" tag, so the
 * script can tell which request a reply belongs to. One WifiPlugin and one BtPlug are created per
 * instance and shared by all calls, while the other helpers are built fresh on each call.
 */
package com.solberix.optimus;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solberix.optimus.cam.Camara;
import com.solberix.optimus.controllers.bluetooth.BtPlug;
import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.net.SignalController;
import com.solberix.optimus.qr.QrPlugin;
import com.solberix.optimus.sms.SMSSender;
import com.solberix.optimus.wifi.WifiPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {

	private Optimus activity;
	/**
	 * Built once in the constructor and reused by isConnected, scanWiFi and both modem-connect
	 * methods.
	 */
	private WifiPlugin wifiPlugin;
	private CordovaWebView viewToa;
	private CordovaWebView viewOptimus;
	/**
	 * One shared instance, so startBluetooth, getBluetoothInfo, getTransponders and stopBluetooth
	 * all act on the same object.
	 */
	private BtPlug btPlug;

	/**
	 * Both web views are kept so they can be passed along to the activity, which receives them on
	 * camera, position and connection calls.
	 */
	public JSInterface(CordovaWebView view, CordovaWebView view2, Optimus mainActivity) {
		viewToa = view;
		viewOptimus = view2;
		activity = mainActivity;

		wifiPlugin = new WifiPlugin(activity);
		btPlug = new BtPlug();

	}

	@JavascriptInterface
	public void setUrl(int cameraMode) {
		activity.setPluginUrl(cameraMode);
	}

	@JavascriptInterface
	public void takePicture() {
		activity.takePhoto(viewToa, viewOptimus);
	}

	@JavascriptInterface
	public void returnPhoto(String url) {
		// A new Camara is made on each call, bound to the second web view, and it turns the given
		// url into the photo data passed back to the activity.
		Camara cam = new Camara(viewOptimus);
		JSONObject photoData = cam.getPhotoData(url);

		activity.callbackPhoto(viewToa, viewOptimus, photoData);
	}

	@JavascriptInterface
	public void startQR() {
		QrPlugin qr = new QrPlugin(activity);
		qr.startScan();
	}

	@JavascriptInterface
	public void makeToast(String text, int duration) {
		// 1 = long toast, anything else = short toast
		int fduration = Toast.LENGTH_SHORT;
		// Only the exact value 1 switches the toast to long, and 1 is Toast.LENGTH_LONG, so it is
		// passed through unchanged; 0, 2 or -1 all stay short.
		if(duration == 1){
			fduration=duration;
		}
			
		Toast toast = Toast.makeText(activity.getContext(), text, fduration);
		toast.show();
	}

	@JavascriptInterface
	public void showProgressDialog(String msj, String titulo) {
		activity.showProgressDialog(msj, titulo);
	}

	@JavascriptInterface
	public void hideProgressDialog() {
		activity.hideProgressDialog();
	}
	
	@JavascriptInterface
	public void changeMsgProgressDialog(String msj, String titulo) {
		activity.changeMsgProgressDialog(msj, titulo);
	}
	

	@JavascriptInterface
	public void showOkDialog(String msj, String titulo) {
		activity.showOkDialog(msj, titulo);
	}

	@JavascriptInterface
	public void getCurrentPosition(String callback) {
		activity.getPosition(viewToa, viewOptimus, callback);
	}

	@JavascriptInterface
	public void returnPosition(String latitude, String longitud,
			String timestamp, String callback) {
		JSONObject position = new JSONObject();
		// A failing put is only printed, and the callback still runs with whatever fields were
		// already added.
		try {
			position.put("latitude", latitude);
			position.put("longitude", longitud);
			position.put("timestamp", timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		activity.callbackPosition(viewToa, viewOptimus, position, callback);
	}

	@JavascriptInterface
	public void persistLogg(String loggerTag) {
		Logg.persist(loggerTag);
	}

	@JavascriptInterface
	public void removeTOABackBtn() {
		activity.removeTOABtn(viewToa);
	}

	@JavascriptInterface
	public void isConnected() {

		boolean conected = this.wifiPlugin.isConnected(activity);

		Logg.info("Esta conectado  " + conected, "JSInterface.isConnected");

		JSONObject params = new JSONObject();
		// Tag "1" marks this reply as the connectivity check, as distinct from "2", "3" and "10"
		// used by the other Wi-Fi calls.
		String idSecondAction = "1";

		try {
			params.put("action", "WiFi");
			params.put("result", conected);
			params.put("secondAction", idSecondAction);
		} catch (JSONException e) {
			Logg.error("Error armando Json", "JSInterface.isConnected");
		}

		activity.doCallback(params);
	}

	@JavascriptInterface
	public void scanWiFi() {

		// Only starting the scan is reported, and only to the log; no callback is sent from here.
		boolean scanStarted = this.wifiPlugin.initScanWifi(activity);

		Logg.info("Scan started " + scanStarted, "JSInterface.scanWiFi");

	}

	@JavascriptInterface
	public void connectAndReturn(String ssID, String pass, int type) {

		boolean connection = this.wifiPlugin.connectModem(activity, ssID,
				pass, type);

		JSONObject params = new JSONObject();
		// It calls the same connectModem as connectToModem, and only the "3" tag lets the script
		// tell the two replies apart.
		String idSecondAction = "3";

		try {
			params.put("action", "WiFi");
			params.put("result", connection);
			params.put("secondAction", idSecondAction);
		} catch (JSONException e) {
			Logg.error("Error armando Json", "JSInterface.connectAndReturn");
		}

		activity.doCallback(params);

	}

	@JavascriptInterface
	public void connectToWifiNetwork(String ssID, String pass, int type) {
		// The progress dialog stays open after this method returns, because nothing here hides it.
		activity.showProgressDialog("Conectando...", "Espere por favor.");
		
		JSONObject params = new JSONObject();
		JSONObject networkData = new JSONObject();
		
		// No connection is attempted here: the network data, password included, is just sent back
		// through doCallback under tag "10", and the reply has no "result" field.
		String idSecondAction = "10";

		try {
			networkData.put("ssID", ssID);
			networkData.put("pass", pass);
			networkData.put("type", type);
			
			params.put("action", "WiFi");
			params.put("networkData", networkData);
			params.put("secondAction", idSecondAction);
			
		} catch (JSONException e) {
			Logg.error("Error armando JSON", "JSInterface.connectToWifiNetwork");
		}
		
		activity.doCallback(params);

	}

	@JavascriptInterface
	public void connectToModem(String ssID, String pass, int type) {

		boolean connection = this.wifiPlugin.connectModem(activity, ssID,
				pass, type);

		JSONObject params = new JSONObject();
		String idSecondAction = "2";

		try {
			params.put("action", "WiFi");
			params.put("result", connection);
			params.put("secondAction", idSecondAction);
		} catch (JSONException e) {
			Logg.error("Error armando Json", "JSInterface.connectToModem");
		}

		activity.doCallback(params);
	}

	@JavascriptInterface
	public String getPairedDevices() {
		JSONArray dispositivos = this.btPlug.getPairedDevices();
		Log.d("Array", dispositivos.toString());
		return dispositivos.toString();
	}

	@JavascriptInterface
	public String startBluetooth(String data) {
		// Input that is not a JSON array yields the literal string "Error". Only JSONException is
		// caught here, so other exceptions go back to the caller.
		String resultado = "";
		try {
			JSONArray d = new JSONArray(data);
			resultado = btPlug.startBluetooth(d).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			resultado = "Error";
		}
		return resultado;
	}

	@JavascriptInterface
	public String getBluetoothInfo() {
		return this.btPlug.getPartialInfo().toString();
	}

	@JavascriptInterface
	public String stopBluetooth() {
		return this.btPlug.stopBluetooth();
	}

	@JavascriptInterface
	public String getTransponders() {
		return this.btPlug.getResultadoMedicion().toString();
	}

	/**
	 * Sends an SMS
	 * 
	 * @param smsNumber
	 *            SMS destination phone number
	 * @param smsBody
	 *            SMS body
	 */
	@JavascriptInterface
	public void sendSMS(String smsNumber, String smsBody) {
		SMSSender smsSender = new SMSSender(activity);
		smsSender.sendMessage(smsNumber, smsBody);
	}

	/**
	 * Simply starts the data gathering
	 */
	@JavascriptInterface
	public void sSignalObtaining() {
		SignalController sController = new SignalController(activity);
		sController.startObtaining();
	}

	/**
	 * Gets most recent signal level
	 * 
	 * @return signal level as String
	 */
	@JavascriptInterface
	public String getSignalLevel() {
		// This reads the static SignalController.signal, so it returns whatever value that field
		// holds now, not something tied to a controller made by sSignalObtaining.
		return String.valueOf(SignalController.signal);
	}

	@JavascriptInterface
	public boolean hasConnection() {
		return this.activity.hasConnection(this.viewToa, this.viewOptimus);
	}

	@JavascriptInterface
	public boolean isConnectedViaWIFI() {
		return this.activity.isConnectedToWIFI(this.viewToa);
	}

	@JavascriptInterface
	public void disconnectWifi() {
		this.activity.disconnectWifi(viewToa);
	}

	@JavascriptInterface
	public void sendToModem(String modemUrl, String cb, boolean strictJSON) {

		String strData = "";
		JSONObject objectResponse = new JSONObject();
		JSONObject objectError = new JSONObject();
		try {

			// The error object is filled first, so any later failure can send it with secondAction
			// "-1" from the catch block.
			objectError.put("action", "modem");
			objectError.put("secondAction", "-1");

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpRequest = new HttpGet();
			URI uri = new URI(modemUrl);
			httpRequest.setURI(uri);
			HttpResponse respRequest = httpclient.execute(httpRequest);
			BufferedReader content;

			content = new BufferedReader(new InputStreamReader(respRequest
					.getEntity().getContent()));

			// Only the first line of the body is read. An empty body gives null, which fails below
			// and takes the error path.
			strData = content.readLine();
			content.close();
			httpclient.getConnectionManager().shutdown();

			Logg.info("Data recibida de modem: " + strData,
					"JSInterface.sendToModem");

			// drop the trailing character the modem appends after the JSON
			if(strictJSON)
				strData = strData.substring(0, strData.length() - 1);
			
			// If strictJSON is set, the last character was dropped first, so a line like {"a":1};
			// parses as {"a":1}. An empty line makes that substring call throw, which also ends in
			// the error callback.
			JSONObject jsonData = new JSONObject(strData);

			objectResponse.put("action", "modem");
			// The caller's cb value becomes secondAction, so the script gets its own tag back with
			// the parsed modem JSON.
			objectResponse.put("secondAction", cb);
			objectResponse.put("modemData", jsonData);

			activity.doCallback(objectResponse);

		} catch (Exception e) {
			Logg.error(e.getMessage(), "JSInterface.sendToModem");
			activity.doCallback(objectError);
		}

	}

	@JavascriptInterface
	public void resetModem(String modemUrl, String cb) { // para resetear el modem

		JSONObject objectResponse = new JSONObject();
		JSONObject objectError = new JSONObject();

		try {

			objectError.put("action", "modem");
			objectError.put("secondAction", "-1");

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpRequest = new HttpGet();
			URI uri = new URI(modemUrl);
			httpRequest.setURI(uri);

			// The response body is never read here; only the status code matters.
			HttpResponse respRequest = httpclient.execute(httpRequest);

			objectResponse.put("action", "modem");
			objectResponse.put("secondAction", cb);
			
			Logg.info("Status recibido en el reset: " + String.valueOf(respRequest.getStatusLine().getStatusCode()), "JSInterface.resetModem");
			httpclient.getConnectionManager().shutdown();
			
			// Only an exact 200 counts as success, so 201 or 204 also give responseOk false. Any
			// exception instead sends the error object with secondAction "-1".
			if (respRequest.getStatusLine().getStatusCode() == 200) {
				objectResponse.put("responseOk", true);
			} else {
				objectResponse.put("responseOk", false);
			}

			activity.doCallback(objectResponse);
			

		} catch (Exception e) {
			Logg.error(e.getMessage(), "JSInterface.resetModem");
			activity.doCallback(objectError);

		}
	}
	
	@JavascriptInterface
	public String getOfflineTables(){		
		// Returns to the script whatever string loadJsonFromAsset gives for the bundled mt.json
		// asset.
		return activity.loadJsonFromAsset("mt.json");		
	}

	
}
