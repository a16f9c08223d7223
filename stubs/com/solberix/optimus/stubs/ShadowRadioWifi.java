/*
 * Disconnecting resets the connection info to a blank WifiInfo.
 */
package com.solberix.optimus.stubs;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in de la radio WiFi (el dispositivo): Robolectric no simula disconnect(); aqui la radio
 * suelta la red actual y responde true, como lo hace un equipo.
 */
@Implements(WifiManager.class)
public class ShadowRadioWifi extends ShadowWifiManager {

	@Implementation
	protected boolean disconnect() {
		setConnectionInfo(ShadowWifiInfo.newInstance());
		return true;
	}
}
