/*
 * Pairs a numeric status code with a message and exposes them as a JSON object with keys "id" and
 * "message".
 */
package com.solberix.optimus.controllers.bluetooth;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {
	public static final int BLUETOOTH_FINISHED_OK = 1;
	public static final int TXP_NO_MATCH = 2;
	public static final int BLUETOOTH_PROCESSING = 3;
	public static final int BLUETOOTH_CANCELLED = 4;
	public static final int IRD_NO_MATCH = 5;
	public static final int BLUETOOTH_NO_CONNECT = 6;
	public static final int BLUETOOTH_TIME_OUT = 7;
	public static final int NO_VALUE_DATA = 8;
	public static final int BLUETOOTH_STARTED_OK = 9;

	private int statusId;
	private String statusMessage;

	public Status(int statusId, String statusMessage) {
		this.statusId = statusId;
		this.statusMessage = statusMessage;
	}

	/**
	 * Uses 0, which none of the named constants take, and an empty message.
	 */
	public Status() {
		this.statusId = 0;
		this.statusMessage = "";
	}

	public JSONObject getStatus() {
		JSONObject estado = new JSONObject();

		try {
			// If put throws, the JSONException is dropped and the object built so far is returned.
			estado.put("id", statusId);
			estado.put("message", statusMessage);
		}catch (JSONException e) {
			
		}
		
		return estado;
	}

	public int getStatusId() {
		return statusId;
	}
}
