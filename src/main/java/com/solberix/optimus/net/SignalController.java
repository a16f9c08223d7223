/*
 * Keeps the latest GSM signal strength in the static signal field by registering a phone state
 * listener with the telephony service. The field starts at 99 until the first update arrives.
 */
package com.solberix.optimus.net;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

public class SignalController {
	public static int signal=99;
	
	private Optimus activity;

	

	public SignalController(Optimus ctx) {
		activity = ctx;
	}

	
	public boolean startObtaining() {
		
		Runnable r = new Runnable(){
			SignalStrengthListener signalStrengthListener;
			@Override
			public void run() {
				signalStrengthListener = new SignalStrengthListener();
				final TelephonyManager manager = (TelephonyManager) activity.getActivity()
						.getSystemService(Context.TELEPHONY_SERVICE);
				manager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				
			}
			
		};
		// Creating and registering the listener is posted to the UI thread, so registration
		// happens later; the returned true only means the task was queued.
		activity.getActivity().runOnUiThread(r);

		Logg.info("Inicio escuchador", "SignalController.startbtaining");
		
		return true;
	}

	
	private class SignalStrengthListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {

				synchronized (this) {
					signal=signalStrength.getGsmSignalStrength();
				}
			super.onSignalStrengthsChanged(signalStrength);
		}
	}
}
