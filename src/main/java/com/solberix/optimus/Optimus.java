/*
 * Hosts two Cordova web views, one loaded with the TOA page and one with the Optimus page, and
 * registers the same JSInterface object on both as "Android", so scripts on either page reach one
 * shared native bridge. Native results go back to the pages by loading javascript: URLs on the UI
 * thread through loadJavascript. Most replies go to the Optimus page's doCallback; photos go to
 * whichever view cameraMode selects. The activity is also its own CordovaInterface, so the views
 * need no separate Cordova activity. Camera and QR results come back through onActivityResult,
 * which tells them apart by request code.
 */
package com.solberix.optimus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.solberix.optimus.cam.Camara;
import com.solberix.optimus.controllers.log.Logg;
import com.solberix.optimus.qr.QrPlugin;
import com.solberix.optimus.sms.SMSReceiver;
import com.solberix.optimus.wifi.WifiPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad de inicio: aloja la vista web de TOA y la de Optimus y les expone JSInterface
 * con el nombre "Android".
 */
public class Optimus extends AppCompatActivity implements CordovaInterface {

	/**
	 * Request code that lets onActivityResult tell the camera result apart from
	 * QrPlugin.ZBAR_QR_SCANNER_REQUEST. The QR code is checked first, so if the two values were
	 * equal, photos would be handled as QR scans.
	 */
	private static final int TAKE_PHOTO_REQUEST = 2;
	/**
	 * Value of cameraMode that routes callbackPhoto to the TOA view. Any other value sends photos
	 * to Optimus, including the default 0 when setPluginUrl was never called.
	 */
	private static final int CAMERA_MODE_TOA = 1;

	/**
	 * Pool handed to Cordova through getThreadPool. Its threads are daemons, so they never keep
	 * the process alive, and onDestroy shuts the pool down.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Cordova");
			t.setDaemon(true);
			return t;
		}
	});
	private CordovaWebViewImpl viewToa;
	private CordovaWebViewImpl viewOptimus;
	private JSInterface jsInterface;
	private WifiPlugin wifiPlugin;
	private SMSReceiver smsReceiver;
	private ProgressDialog progressDialog;
	private Button btnVolverToa;
	/**
	 * Written by setPluginUrl and read only when the camera result arrives, so the mode in force
	 * at that moment decides which page gets the photo.
	 */
	private int cameraMode;
	/**
	 * Temp file path set by takePhoto and read in onActivityResult. Only one pending capture is
	 * tracked: a second takePhoto before the result overwrites it.
	 */
	private String photoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optimus);
		Logg.createDirectorioLog();

		// Both views must exist before the bridge is built, because JSInterface receives both of
		// them.
		viewToa = createWebView(R.id.contenedorToa);
		viewOptimus = createWebView(R.id.contenedorOptimus);
		wifiPlugin = new WifiPlugin(this);
		// One object serves both pages, so any state it keeps is shared between TOA and Optimus.
		jsInterface = new JSInterface(viewToa, viewOptimus, this);
		((WebView) viewToa.getView()).addJavascriptInterface(jsInterface, "Android");
		((WebView) viewOptimus.getView()).addJavascriptInterface(jsInterface, "Android");

		// Registered here and unregistered in onDestroy. The two calls must stay paired, because
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered.
		smsReceiver = new SMSReceiver(this);
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		btnVolverToa = findViewById(R.id.btnVolverToa);
		// Only walks back through TOA's history. When there is nothing to go back to, a tap does
		// nothing.
		btnVolverToa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewToa.canGoBack()) {
					viewToa.backHistory();
				}
			}
		});

		// Pages load only after addJavascriptInterface, because WebView exposes an added interface
		// starting with the next page load. Loading earlier would leave "Android" undefined on the
		// first page.
		viewToa.loadUrl(getString(R.string.url_toa));
		viewOptimus.loadUrl(getString(R.string.url_optimus));
	}

	/**
	 * Each view gets its own preferences and an empty plugin list, so no Cordova plugins are
	 * loaded. The activity itself is passed as the CordovaInterface. The native view is appended
	 * to the given container.
	 */
	private CordovaWebViewImpl createWebView(int containerId) {
		CordovaPreferences prefs = new CordovaPreferences();
		CordovaWebViewImpl view = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(this, prefs));
		view.init(this, new ArrayList<PluginEntry>(), prefs);
		((ViewGroup) findViewById(containerId)).addView(view.getView());
		return view;
	}

	@Override
	protected void onDestroy() {
		// The receiver goes first so no SMS arrives at a destroyed page. shutdown lets queued pool
		// tasks finish but refuses new ones.
		unregisterReceiver(smsReceiver);
		viewToa.handleDestroy();
		viewOptimus.handleDestroy();
		threadPool.shutdown();
		super.onDestroy();
	}

	/**
	 * Envia params a la funcion doCallback de la pagina de Optimus.
	 */
	public void doCallback(JSONObject params) {
		// The JSONObject is concatenated through toString, so the page receives an object literal,
		// for example doCallback({"action":"QR",...}).
		loadJavascript(viewOptimus, "doCallback(" + params + ")");
	}

	/**
	 * Every page call funnels through here. WebView.loadUrl must run on the UI thread, and callers
	 * include bridge threads, the Wi-Fi thread and location callbacks. The js text is appended
	 * as-is, so the caller must pass a valid expression.
	 */
	private void loadJavascript(final CordovaWebView view, final String js) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.loadUrl("javascript:" + js);
			}
		});
	}

	/**
	 * Same path as changing the message: the first call creates the dialog and later calls retitle
	 * and reshow it.
	 */
	public void showProgressDialog(String msj, String titulo) {
		changeMsgProgressDialog(msj, titulo);
	}

	public void changeMsgProgressDialog(final String msj, final String titulo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					// Created lazily and not cancelable, so the user cannot dismiss it while
					// native work is running. Only hideProgressDialog removes it.
					progressDialog = new ProgressDialog(Optimus.this);
					progressDialog.setCancelable(false);
				}
				progressDialog.setTitle(titulo);
				progressDialog.setMessage(msj);
				progressDialog.show();
			}
		});
	}

	public void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Clearing the field makes the next show build a new dialog instead of reusing
					// a dismissed one.
					progressDialog = null;
				}
			}
		});
	}

	public void showOkDialog(final String msj, final String titulo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Optimus.this).setTitle(titulo).setMessage(msj)
						.setPositiveButton(R.string.aceptar, null).show();
			}
		});
	}

	public void removeTOABtn(CordovaWebView viewToa) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// GONE, not INVISIBLE, so the button also stops taking layout space.
				btnVolverToa.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * cameraMode 1: las fotos van a la vista de TOA; cualquier otro, a la de Optimus.
	 */
	public void setPluginUrl(int cameraMode) {
		// Only stores the mode. It must be set before the camera result comes back, because
		// callbackPhoto reads it then.
		this.cameraMode = cameraMode;
	}

	/**
	 * Creates a uniquely named .jpg in the app's external pictures folder and passes its URI as
	 * EXTRA_OUTPUT, so the camera app writes the full image there. The result arrives in
	 * onActivityResult under TAKE_PHOTO_REQUEST. If the file cannot be created, the error is only
	 * logged and the page gets no callbackPhoto.
	 */
	public void takePhoto(CordovaWebView viewToa, CordovaWebView viewOptimus) {
		try {
			File photo = File.createTempFile("foto_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			photoPath = photo.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, TAKE_PHOTO_REQUEST);
		} catch (IOException e) {
			Logg.error("No se pudo crear el archivo de la foto: " + e.getMessage(), "Optimus.takePhoto");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The result code and value are stored in QrPlugin's static fields for later reads, and
		// are also pushed right away to the Optimus page.
		if (requestCode == QrPlugin.ZBAR_QR_SCANNER_REQUEST) {
			QrPlugin.resultado = resultCode;
			QrPlugin.qrValue = resultCode == RESULT_OK ? intent.getStringExtra("SCAN_RESULT") : null;
			JSONObject params = new JSONObject();
			try {
				params.put("action", "QR");
				// On cancel qrValue is null. wrap(null) gives JSONObject.NULL, so the page
				// receives "result":null. A plain put with null would remove the key instead.
				params.put("result", JSONObject.wrap(QrPlugin.qrValue));
				params.put("secondAction", QrPlugin.GET_QR_VALUE);
			} catch (JSONException e) {
				// The callback is still sent, carrying whatever keys were added before the
				// failure.
				Logg.error("Error armando Json", "Optimus.onActivityResult");
			}
			doCallback(params);
		} else if (requestCode == TAKE_PHOTO_REQUEST) {
			// On cancel or failure photoData is null, and concatenation turns it into
			// callbackPhoto(null), so the page always hears back.
			JSONObject photoData = resultCode == RESULT_OK ? new Camara(viewOptimus).getPhotoData(photoPath) : null;
			callbackPhoto(viewToa, viewOptimus, photoData);
		}
	}

	public void callbackPhoto(CordovaWebView viewToa, CordovaWebView viewOptimus, JSONObject photoData) {
		// For example, after setPluginUrl(1) the photo goes to TOA; after setPluginUrl(2) it goes
		// to Optimus.
		loadJavascript(cameraMode == CAMERA_MODE_TOA ? viewToa : viewOptimus, "callbackPhoto(" + photoData + ")");
	}

	/**
	 * Pide una posicion al GPS y la entrega a JSInterface.returnPosition.
	 */
	public void getPosition(CordovaWebView viewToa, CordovaWebView viewOptimus, final String callback) {
		// Asks for one GPS fix, delivered on the main looper. Latitude, longitude and the fix time
		// in epoch milliseconds go to JSInterface.returnPosition as strings, together with the
		// caller's callback name. There is no timeout, so without a fix nothing is ever delivered.
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				jsInterface.returnPosition(String.valueOf(location.getLatitude()),
						String.valueOf(location.getLongitude()), String.valueOf(location.getTime()), callback);
			}
		}, Looper.getMainLooper());
	}

	public void callbackPosition(CordovaWebView viewToa, CordovaWebView viewOptimus, JSONObject position,
			String callback) {
		// The caller-supplied name becomes the JS function: callback "onPos" yields
		// javascript:onPos({...}). It always runs in the Optimus view, whichever page asked.
		loadJavascript(viewOptimus, callback + "(" + position + ")");
	}

	public boolean hasConnection(CordovaWebView viewToa, CordovaWebView viewOptimus) {
		NetworkInfo red = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null and the result is false rather
		// than an exception.
		return red != null && red.isConnected();
	}

	public boolean isConnectedToWIFI(CordovaWebView viewToa) {
		return wifiPlugin.verificaConexion(this);
	}

	/**
	 * disconectAndDisableWifi espera cerca de un minuto, por eso corre en otro hilo.
	 */
	public void disconnectWifi(CordovaWebView viewToa) {
		// A plain thread is used instead of the pool. doCallback already posts to the UI thread,
		// so calling it from here is fine.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject params = new JSONObject();
				try {
					params.put("action", "WiFi");
					params.put("result", wifiPlugin.disconectAndDisableWifi(Optimus.this));
					params.put("secondAction", WifiPlugin.DISABLE_WIFI);
				} catch (JSONException e) {
					Logg.error("Error armando Json", "Optimus.disconnectWifi");
				}
				doCallback(params);
			}
		}).start();
	}

	/**
	 * Muestra las redes escaneadas; una red con clave (type distinto de 0) la pide antes de conectar.
	 */
	public void showWifiList(final JSONArray netsList) {
		// ssids is filled in the same order as netsList, so the dialog's clicked index picks the
		// matching JSON entry. The dialog is built directly without runOnUiThread, so this method
		// must be called on the UI thread.
		final String[] ssids = new String[netsList.length()];
		for (int i = 0; i < ssids.length; i++) {
			ssids[i] = netsList.optJSONObject(i).optString("ssid");
		}
		new AlertDialog.Builder(this).setTitle(R.string.redes_wifi)
				.setItems(ssids, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A missing "type" reads as 0 and is treated as an open network, connected
						// with an empty password and no prompt.
						int type = netsList.optJSONObject(which).optInt("type");
						if (type == 0) {
							jsInterface.connectToWifiNetwork(ssids[which], "", 0);
						} else {
							askWifiPassword(ssids[which], type);
						}
					}
				}).show();
	}

	/**
	 * Only the positive button connects, passing the network type through unchanged; closing the
	 * dialog any other way does nothing.
	 */
	private void askWifiPassword(final String ssid, final int type) {
		final EditText pass = new EditText(this);
		// The password variation masks the typed characters.
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(ssid).setMessage(R.string.contrasena_wifi).setView(pass)
				.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						jsInterface.connectToWifiNetwork(ssid, pass.getText().toString(), type);
					}
				}).show();
	}

	/**
	 * Texto UTF-8 del asset, o null si no se puede leer.
	 */
	public String loadJsonFromAsset(String name) {
		try {
			InputStream is = getAssets().open(name);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Bytes are gathered in 1 KB chunks and decoded once at the end, so a UTF-8 character
			// split across two chunks still decodes correctly.
			byte[] b = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(b)) != -1) {
				bos.write(b, 0, bytesRead);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			// Any read failure is logged and yields null, so callers must handle a null result.
			Logg.error("No se pudo leer " + name + ": " + e.getMessage(), "Optimus.loadJsonFromAsset");
			return null;
		}
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// The plugin argument is dropped, so results always come back through this activity's
		// onActivityResult rather than to a plugin.
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
	}

	@Override
	public AppCompatActivity getActivity() {
		return this;
	}

	@Override
	public android.content.Context getContext() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
	}

	@Override
	public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
	}

	@Override
	public boolean hasPermission(String permission) {
		// Checks the permission for the calling process or this app itself, and reports only
		// whether it is already granted.
		return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
