/*
 * Receives the status broadcast for one sent SMS and logs its result code. It reports delivered as
 * true only for RESULT_OK; every error code and any unknown code report false. It then unregisters
 * itself, so each instance handles exactly one send.
 */
package com.solberix.optimus.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.solberix.optimus.controllers.log.Logg;

public class SmsSendNotificator extends BroadcastReceiver {
	SMSSender smsSender;
	public SmsSendNotificator(SMSSender sender) {
		smsSender=sender;
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		boolean delivered=false;
		switch (getResultCode()){
		case Activity.RESULT_OK:
			Logg.info("SmsSendNotificator.onReceive", "SMS sent ok");
			delivered=true;
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			Logg.error("SmsSendNotificator.onReceive", "Radio off");
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			Logg.error("SmsSendNotificator.onReceive", "Generic failure no service");
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			Logg.error("SmsSendNotificator.onReceive", "Null PDU");
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			Logg.info("SmsSendNotificator.onReceive", "Generic failure");
			break;
		case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
			Logg.error("SmsSendNotificator.onReceive", "Limite de envio excedido");
			break;
		default:
			Logg.error("SmsSendNotificator.onReceive", "Respuesta desconocida");
		}
		// Fires for every status broadcast, failures included, so the caller learns the outcome of
		// each send.
		smsSender.notifyShipping(delivered);
		ctx.unregisterReceiver(this);
	}
}
