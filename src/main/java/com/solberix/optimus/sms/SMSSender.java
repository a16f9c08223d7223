/*
 * Sends a text message and reports its send status to Optimus as an sms callback with secondAction
 * 2. Each send registers its own SmsSendNotificator, which turns the radio's result into a boolean
 * and calls notifyShipping once.
 */
package com.solberix.optimus.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSSender  {
	public static final int SEND_SMS =2;
	String SENT = "SMS_SENT";
	private static int enviados = 0;
	
	private Optimus optimus;

	
	public SMSSender(Optimus optimus) {
		
		this.optimus = optimus;

	}

	/**
	 * Sends SMS
	 * @param number destination number
	 * @param message text to send
	 */
	public void sendMessage(String number, String message) {

		// Una accion por mensaje, para que cada aviso de envio llegue solo a su receptor
		String accion = SENT + (enviados++);
		// Each action string differs (SMS_SENT0, SMS_SENT1, ...), so request code 0 still gives a
		// separate PendingIntent for every send.
		PendingIntent sentPI = PendingIntent.getBroadcast(optimus, 0,new Intent(accion), 0);
		SmsManager smsManager = SmsManager.getDefault();
		
		//attaches a broadcast receiver to get the sending notification:
		SmsSendNotificator smsSendNotificator = new SmsSendNotificator(this);
		// Registered before sendTextMessage so the status broadcast cannot arrive unobserved.
		optimus.registerReceiver(smsSendNotificator, new IntentFilter(accion));
		// No delivery intent is passed, so the reported result is the send outcome, not receipt by
		// the other handset.
		smsManager.sendTextMessage(number, null, message, sentPI, null);
		
	}


	public void notifyShipping(boolean delivered){
   		JSONObject params = new JSONObject();
		try {
			params.put("action", "sms");
			params.put("result", delivered);
			params.put("secondAction", SEND_SMS);
		} catch (JSONException jsonEx) {
			Logg.error("Error armando Json", "SMSSender.notifyShipping" );
		} 
		optimus.doCallback(params);
	}
	
}
