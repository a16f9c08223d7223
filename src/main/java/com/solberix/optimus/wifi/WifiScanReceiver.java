/*
 * Turns one Wi-Fi scan-results broadcast into a JSON object of the form
 * {"list":[{"ssid":...,"type":...}]} and passes it to WifiPlugin.showWifiNetList. Each instance is
 * registered by initScanWifi and unregisters itself after its first broadcast.
 */
package com.solberix.optimus.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanReceiver extends BroadcastReceiver {

	String[] wifis;
	JSONObject listObj = new JSONObject();
	JSONArray arrayObj = new JSONArray();
	WifiPlugin wifiPlugin;

	public WifiScanReceiver(WifiPlugin wifiPlugin) {
		this.wifiPlugin = wifiPlugin;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Reset on every call so a list never carries entries from an earlier broadcast.
		listObj = new JSONObject();
		arrayObj = new JSONArray();
		String networkCapabilities;
		String networkSSID;
		int type;
		
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> wifiScanList = wifi.getScanResults();
		ArrayList<String> tempList = new ArrayList<String>();
		ScanResult sr;
		wifis = new String[wifiScanList.size()];
		try {
			for (int i = 0; i < wifiScanList.size(); i++) {
	
				sr = wifiScanList.get(i);
	
				wifis[i] = sr.toString();
				Log.i("WifiScanReceiver.onReceive","Red: "+i+" "+wifis[i]);
				JSONObject obj = new JSONObject();
				
				networkCapabilities = sr.capabilities;
				networkSSID = sr.SSID;
				obj.put("ssid", networkSSID);
				type = 0;
				// WEP is tested before WPA, so a capability string naming both gives 2, and one
				// naming neither is treated as open (0). These codes are the type values
				// connectModem accepts.
				if (networkCapabilities.toUpperCase().contains("WEP")) {
					type = 2;
				} else if (networkCapabilities.toUpperCase().contains("WPA")) {
					type = 1;
				}
				obj.put("type", type);
				// Only the first result for each SSID is kept: two access points named Casa and
				// one named Libre give two entries.
				if (tempList.indexOf(networkSSID) == -1) {
					tempList.add(networkSSID);
					arrayObj.put(obj);
				}
			}
			listObj.put("list", arrayObj);
			Log.i("WifiScanReceiver.onReceive","Json: "+listObj);
		} catch (JSONException e) {
			Log.e("WifiScanReceiver.onReceive", "Error al recibir lista de redes");
		}
		ctx.unregisterReceiver(this);
		// Called after unregistering, and even if building the JSON failed part way.
		wifiPlugin.showWifiNetList(listObj);
	}

}
