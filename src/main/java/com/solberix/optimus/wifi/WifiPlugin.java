/*
 * Controls the Wi-Fi radio for Optimus: checking connectivity, switching Wi-Fi on or off, joining
 * a network by SSID and password, and scanning. Scanning is asynchronous: initScanWifi registers a
 * WifiScanReceiver, which later builds the network list and calls showWifiNetList to hand it to
 * Optimus. connectModem and disconectAndDisableWifi block the calling thread with long sleeps, so
 * they must not run on the UI thread. The security types 0, 1 and 2 that connectModem accepts are
 * the same values the scan receiver reports.
 */
package com.solberix.optimus.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiPlugin{

	public static final int VERIFY_CONNECTION =1;
	public static final int CONNECT_MODEM =2;
	public static final int SCAN_WIFI =3;
	public static final int DISABLE_WIFI =4;
	public static final int VERIFY_CONNECTION_STATUS =5;
	
	private Optimus optimus;

	
	
	public WifiPlugin(Optimus optimus) {
			
		this.optimus = optimus;

	}

	/**
	 * Verifica conexion Wifi
	 * @return true si la red verificada esta conectada
	 */
	public boolean verificaConexion(Context ctx) {
		boolean bConectado = false;
		ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns true if any Wi-Fi entry is connected; every entry is logged whichever branch it
		// takes.
		NetworkInfo[] redes = connec.getAllNetworkInfo();

		for (int i = 0; i < redes.length; i++) {
			// Verificar conexión
			if (redes[i].getType() == ConnectivityManager.TYPE_WIFI && redes[i].getState() == NetworkInfo.State.CONNECTED) {
				Log.i("Nombre de Red: " + redes[i].getTypeName(), "Wifi.java");
				Log.i("Estado de Conexion : " + redes[i].getState(), "Wifi.java");
				bConectado = true;
			} else {
				Log.i("Nombre de Red: " + redes[i].getTypeName(), "Wifi.java");
				Log.i("Estado de Conexion : " + redes[i].getState(), "Wifi.java");
			}
		}
		return bConectado;
	}
	
	public static boolean setWifiEnabled(Context ctx, boolean setStatus){
		WifiManager wifiManager;
		Log.i("WifiPlugin.conectModem", "se habilita wifi");
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// The returned state is read straight after the request rather than after waiting for the
		// change, so it can still show the previous state while the radio switches.
		wifiManager.setWifiEnabled(setStatus);
		boolean state = wifiManager.isWifiEnabled();
		if (!state){
			Log.i("WifiPlugin.setWifiEnabled", "Wifi deshabilitado");
		}else{
			Log.i("WifiPlugin.setWifiEnabled", "Wifi habilitado");
		}
		return state;
	}
	/**
	 * Deshabilita wifi y se desconecta del modem
	 * @return estado de wifi
	 */
	public boolean disconectAndDisableWifi(Context ctx){
		WifiManager wifiManager;
		wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		boolean netDisabled;
		boolean netRemoved;
		boolean state;
		WifiInfo wifiInfo= wifiManager.getConnectionInfo();
		Log.i("WifiPlugin.disconectAndDisableWifi", "Desconectando wifi");
		// Disconnects first, then disables and deletes the saved configuration of the network it
		// was on, so the device does not rejoin it automatically.
		wifiManager.disconnect();
		if (wifiInfo!=null){
			Log.i("WifiPlugin.disconectAndDisableWifi", "Se va a remover la configuracion de red wifi");			
			int networkID = wifiInfo.getNetworkId();
			netDisabled = wifiManager.disableNetwork(networkID);
			netRemoved = wifiManager.removeNetwork(networkID);
			Log.i("WifiPlugin.disconectAndDisableWifi", "IDNet: "+networkID+" netDisabled: "+netDisabled+" netRemoved: "+netRemoved);
		}
		try {
			// Fixed waits of 15 s before turning the radio off and 50 s after make the call block
			// for about 65 s. The result is the enabled state after that, so false means Wi-Fi
			// ended up off.
			Thread.sleep(15000);
		} catch (Exception e){
			Log.i("WifiPlugin.disconectAndDisableWifi", "Error en hilo de espera");
		}
		wifiManager.setWifiEnabled(false);
		try {
			Thread.sleep(50000);
		} catch (Exception e){
			Log.i("WifiPlugin.disconectAndDisableWifi", "Error en hilo de espera");
		}
		state = wifiManager.isWifiEnabled();
		return state;
	}
	
	public  boolean connectModem(Context ctx, String networkSSID, String networkPass, int type) {
		WifiManager wifiManager;
		boolean connected= false;
		// Wi-Fi is switched on before the type is checked, so even an unknown type leaves it
		// enabled.
		setWifiEnabled(ctx, true);
		WifiConfiguration wifiConfig = new WifiConfiguration();
		String SSID;
		// WifiConfiguration expects the SSID in double quotes, and the quoted form is also what
		// the connection info is compared against: Casa becomes "Casa".
		wifiConfig.SSID = String.format("\"%s\"", networkSSID);
		SSID= wifiConfig.SSID;
		
		// Type 2 sets WEP key 0 with no key management, 1 stores a WPA pre-shared key, and 0 is an
		// open network. Any other type returns false without touching the configured networks.
		switch (type){
			case 2:
				wifiConfig.wepKeys[0] = "\"" + networkPass + "\"";
				wifiConfig.wepTxKeyIndex = 0;
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				break;
			case 1:
				 wifiConfig.preSharedKey = String.format("\"%s\"", networkPass);
				break;
			case 0:
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				break;
			default: {
				Logg.error("No coincide el tipo", "Red configurada");
				return connected;
			}
				
		}
		Logg.info("WifiPlugin.conectModem"+SSID, "Red configurada");
		try {
			//TODO:MEJORAR login para no reintentar si esta conectado o esta conectando
			wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wifiManager.getConnectionInfo();
			String connectedNSSID = wi.getSSID();
			int netIdConnected = wi.getNetworkId();			
			// If the device is already on the requested SSID with a valid network id, the add and
			// reconnect steps are skipped and true is returned.
			if (connectedNSSID!=null && connectedNSSID.equals(SSID) && netIdConnected!=-1){
				Logg.info("ya se encuentra conectado a la red", "WifiPlugin.conectModem");
				connected= true;
			}
			if (!connected){
				WifiInfo connectionInfo;
				// try to update. We should use add the first time.
				// Update fails if there was no existing network
				int netId = wifiManager.updateNetwork(wifiConfig);
				// Add as a new network.
				if (netId == -1) {
					netId = wifiManager.addNetwork(wifiConfig);
				}
				int tries = 0;
				// At most two attempts. Each one disconnects, enables netId while disabling the
				// other networks, reconnects and waits 10 s. It then polls up to five times, 3 s
				// apart, for a matching SSID and netId, so one attempt takes about 25 s.
				while (tries < 2 && !connected) {

					if (netId != -1) {											
						Logg.info("Red añadida", "WifiPlugin.conectModem");
					if (wifiManager.disconnect()){
						if ((wifiManager.enableNetwork(netId, true))) {
							Logg.info("Se habilta la red", "WifiPlugin.conectModem");
							if (wifiManager.reconnect()){
								Logg.info("conectando..", "WifiPlugin.conectModem");
								
								Thread.sleep(10000);
								for (int i = 0; i < 5; i++) { //Poll up to 5 times, 3 seconds apart, for the WifiManager to complete the connection
										connectionInfo = wifiManager.getConnectionInfo();
										if (connectionInfo!=null){
											connectedNSSID = connectionInfo.getSSID();
											netIdConnected = connectionInfo.getNetworkId();
											// Both the SSID and the id just added must match, so
											// being connected to a different saved network with
											// the same name does not count.
											if (connectedNSSID!=null && connectedNSSID.equals(SSID) && netIdConnected==netId){
												Log.i("WifiPlugin.conectModem", "Se conecto a ssid: "
														+ connectedNSSID + " netId:"
														+ netIdConnected);
												connected = true;
												break;
											}
										}
										Thread.sleep(3000);
								}
							} else {
								Logg.error("No se pudo conectar a la red wifi..", "WifiPlugin.conectModem");
							}
						} else {
							Logg.error("No se pudo habilitar la red", "WifiPlugin.conectModem");
						}
					} else {
						Logg.error("No se pudo desconectar de la red actual", "WifiPlugin.conectModem");
					}
				} else {
					Logg.error("Error al añadir la red", "WifiPlugin.conectModem");
				}

				tries = tries + 1;
				// Between the two attempts the network is added again if netId is still -1, then
				// 10 s pass, so the worst case blocks for about 25 + 10 + 25 = 60 s.
				if (tries == 1 && !connected) {
					
					if (netId == -1) {
						netId = wifiManager.addNetwork(wifiConfig);
					}
					Thread.sleep(10000);
				}	
			}}
			Logg.info("Se conecto: " + connected, "WifiPlugin.conectModem");
			
		} catch (Exception e) {
			// Any exception, including an interrupted sleep or missing connection info, ends the
			// attempt and returns the connected value reached so far.
			Logg.error("Hubo un error de conexión " + e, "WifiPlugin.connectModem");
		}

		return connected;
	}
	

	/**
	 * Verifica el estado de conexión
	 * @return boolean donde true  existe una conexión o false no existe conexión
	 */
	public boolean isConnected(Context ctx) {
		
		WifiManager wifiManager;
		boolean connected=false;
		try {
			wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			// True for any associated network, whatever its SSID; disabled Wi-Fi or an exception
			// gives false.
			if (wifiManager.isWifiEnabled()){
				WifiInfo wi = wifiManager.getConnectionInfo();
				String connectedNSSID = wi.getSSID();
				int netIdConnected = wi.getNetworkId();			
				if (connectedNSSID!=null && netIdConnected!=-1){
					Log.i("WifiPlugin.isConnected", "Ya se encuentra conectado a la red");
					connected = true;
				}
			}
		} catch (Exception e) {
			Logg.error("Hubo un error al verificar el estado de conexion " + e,
					"WifiPlugin.verifyConnectionStatus");
		}
		return connected;
	}
	
	public boolean initScanWifi(Context context){
		setWifiEnabled(context, true);
		boolean registered=false;
		try {
				// The receiver is registered before startScan so the results broadcast is not
				// missed. It unregisters itself after the first list it receives.
				WifiScanReceiver wifiReciever = new WifiScanReceiver(this);
				context.registerReceiver(wifiReciever, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));	
				Thread.sleep(1000);
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				wifi.startScan();
				// True means only that the scan was requested; the list reaches Optimus later
				// through the receiver.
				registered=true;
				Log.i("WifiPlugin.initScanWifi", "Scaner iniciado");
		} catch (Exception e) {
			Log.e("WifiPlugin.initScanWifi", "Error al registrar scaner receiver");
		}
		return registered;
	}
	
	public void showWifiNetList(JSONObject list){
		JSONArray netsList;
		try {
			// A list object without the list key, as left when the receiver's JSON building
			// failed, is logged and nothing is shown.
			netsList = list.getJSONArray("list");
			optimus.showWifiList(netsList);
			
		} catch (JSONException e) {
			Logg.error("Error nets list", "WifiPlugin.showWifiNetList");
		}
		
	}
}
