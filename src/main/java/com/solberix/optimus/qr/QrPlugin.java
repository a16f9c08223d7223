/*
 * Launches the Qr activity limited to QR scanning. The result comes back to the Optimus activity
 * under request code ZBAR_QR_SCANNER_REQUEST, and callers must match it there.
 */
package com.solberix.optimus.qr;

import android.content.Intent;

import com.solberix.optimus.Optimus;

/**
 * Escaneo de qr.
 */

public class QrPlugin   {

	public static final int START_SCAN = 1;
	public static final int GET_QR_VALUE = 2;

	/**
	 * Replaced on every startScan call.
	 */
	Intent intent;
	public static final int ZBAR_SCANNER_REQUEST = 0;
	public static final int ZBAR_QR_SCANNER_REQUEST = 1;
	/*
	 * Variable de retorno del scan
	 */
	public static int resultado;

	/*
	 * Variable de qr scaneado
	 */
	public static String qrValue;
	
	private Optimus mainActivity;
	
	public QrPlugin(Optimus activity) {
		mainActivity = activity;

	}

	public void startScan() {
		intent = new Intent(mainActivity, Qr.class);
		// 64: modo de escaneo de codigos QR
		intent.putExtra("SCAN_MODES",
				new int[]{64});
		mainActivity.startActivityForResult(intent, ZBAR_QR_SCANNER_REQUEST);	
	}


}
