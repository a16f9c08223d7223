/*
 * Turns incoming SMS broadcasts into callbacks on Optimus. onReceive rebuilds each message from
 * the raw PDUs in the intent extras and hands the batch to processSMS. processSMS works on a new
 * background thread so the broadcast returns quickly. Only bodies starting with FOP are forwarded;
 * everything else is ignored.
 */
package com.solberix.optimus.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.solberix.optimus.Optimus;
import com.solberix.optimus.controllers.log.Logg;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSReceiver extends BroadcastReceiver {

	
	Optimus optimus;
	public SMSReceiver(Optimus optimus)  {
        super();
        this.optimus = optimus;
    }


	@Override
	public void onReceive(Context context, Intent intent) {
			
		Bundle bundle = intent.getExtras();
		
		if(bundle == null){
	    Logg.error("No se recibieron extras", "SmsReceiver.onReceive");
		}else{
			//We got a message!
			Object[] messages = (Object[]) bundle.get("pdus");
			SmsMessage[] sms = new SmsMessage[messages.length];
	
			for (int n=0; n< messages.length; n++) {
				sms[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
			}
		
			processSMS(sms);
		}				 
		
  }
  public void processSMS(final SmsMessage[] messages){
	  //Process in a separate thread so it doesn't lock up messages
	  new Thread(new Runnable() {
	    public void run() {
	    	
	    	for (int i = 0, c = messages.length; i < c; i++) {
	        SmsMessage sms = messages[i];
	        sms.getOriginatingAddress();
	        String msg = sms.getMessageBody();
	        // Newlines are stripped before the prefix test, so a body split across lines still
	        // matches.
	        msg = msg.replace("\n", "");
	        JSONObject params=new JSONObject();
	        String tipoSMS;
        	tipoSMS=msg.length() >= 3 ? msg.substring(0,3) : msg;
        	//controla que la operacion sea la esperada sino, no hace nada
        	if (tipoSMS.equalsIgnoreCase("FOP") && msg.length() >= 5){ 
        		Logg.info("SMS recibido. Operacion: "+msg.substring(3,4)+". Ticket: "+msg.substring(4,5), "SmsReceiver.onReceive");
        		//envia el mensaje con el callback especificado
    			try {
    				params.put("action", "sms");
    				params.put("result", msg);
    				// secondAction 1 marks an incoming message; SMSSender uses 2 for send results
    				// under the same sms action.
    				params.put("secondAction", 1);
    			}
    			catch (JSONException jsonEx) {
    				Logg.error("Error armando Json", "SmsReceiver.processSMS" );
    			}
    			// Runs on the background thread, not the UI thread, and is sent even if building
    			// the JSON failed.
    			optimus.doCallback(params);
        	}
	      }
	    }
	  }).start();
	 
  }
}
