/*
 * Entry point for a Bluetooth measurement: startBluetooth picks a bonded device, creates a
 * BtDriver and runs BtDriver.accionMedir on a new thread. Callers then poll getPartialInfo for the
 * status code and new terminal lines, and getResultadoMedicion for the result. The cancel flag,
 * status object and terminal buffer are static and shared with BtDriver through isCancelled,
 * updateStatus and addLineToTerminal. stopBluetooth sets the flag and closes the driver.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BtPlug{
	
	/**
	 * Protocol numbers, passed as data[0]; accionMedir maps each one to its ModeloIrd class.
	 */
	public static final int GLA2 = 1;
	public static final int Lx = 2;
	public static final int LRxx = 3;
	public static final int LHRxx = 4;
	public static final int LHx = 5;
	public static final int LRx = 6;

	/**
	 * volatile so the measurement thread sees a stop set from the caller's thread.
	 */
	private static volatile boolean cancelled = false;
	/**
	 * Terminal text gathered since the last getPartialInfo; guarded by the BtPlug.class lock.
	 */
	public static String buffer = "";
	BtDriver bDriver = null;
    private static JSONObject status = null;
    private JSONObject ResultadoMedicionTxp=null;
    private BluetoothAdapter mBtAdapter;
    private static String deviceAddress = "";
    private BluetoothDevice fireFlyDevice = null;

	public static boolean isCancelled(){
		return cancelled;
	}
	
	/**
	 * startBluetooth must have run first, since it creates status.
	 */
	public static void updateStatus(int valor){
		try {
			status.put("status", valor);
		}
		catch (JSONException ex) {
			Logg.error("Error: "+ex.getMessage(),"BtPlug.updateStatus");
		}
	}
	
	public BtPlug() {
		super();
	}

	/**
	 * One object per bonded device, with deviceName and deviceAddress; null if any step throws,
	 * e.g. when getDefaultAdapter returns null on a device without Bluetooth.
	 */
	public JSONArray getPairedDevices() {
		JSONArray dispositivos = null;
		try{
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			dispositivos = new JSONArray();
			for(BluetoothDevice dispositivo : pairedDevices) {
				JSONObject device = new JSONObject();
				device.put("deviceName", dispositivo.getName());
	      		device.put("deviceAddress", dispositivo.getAddress());
		        dispositivos.put(device);
		        Log.d("BTInfo", dispositivo.getName());
			}
		}catch(JSONException e){
			dispositivos=null;
			Logg.error("Error creando json bluetooth","BtPlug.getPairedDevices");
		}catch(Exception ej){
			dispositivos=null;
			Logg.error("Error bluetooth","BtPlug.getPairedDevices");
		}
		return dispositivos;
	}

	/**
	 * Moves the pending terminal text into status and empties it, so each call returns only lines
	 * added since the previous call; the returned object is the shared status itself, null before
	 * the first startBluetooth.
	 */
	public JSONObject getPartialInfo() {
		try {
			// Same lock as addLineToTerminal, so no line is lost between reading and clearing
			synchronized (BtPlug.class) {
				if (status != null) {
					status.put("buffer", buffer);
					Log.d("Contenido buffer: "+buffer,"BtPlug.getPartialInfo");
				}
				buffer = "";	
			}
		} catch (JSONException ex) {
			Logg.error("Error: "+ex.getMessage(),"BtPlug.getPartialInfo");
			Log.d("Error: "+ex.getMessage(),"BtPlug.getPartialInfo");
		}
		return status;
	}
	
	public static synchronized void addLineToTerminal(String line) {
		Log.d("Adding line "+line,"addLineToTerminal");
		buffer += line + "\n";
	}
	
	/**
	 * Sets the flag before closing, so the next check in accionMedir returns null with
	 * BLUETOOTH_CANCELLED; "Ok" only when a driver exists and close did not throw.
	 */
	public String stopBluetooth(){
		String text = "Error";
		try {
			cancelled = true;
			if (bDriver != null) {
			    synchronized (bDriver) {
			    	bDriver.close();
			    	text = "Ok";
			    }
			}else{
				Logg.error("bDriver es NULL","BtPlug.stopBluetooth");
				Log.d("bDriver es NULL","BtPlug.stopBluetooth");
			}
		} catch (Exception e) {
			Logg.error("Error: "+e.getMessage(),"BtPlug.stopBluetooth");
			Log.d("Error: "+e.getMessage(),"BtPlug.stopBluetooth");
		}
		return text;
	}
	
	/**
	 * Null until the measurement thread ends with a result, and set back to null by each
	 * startBluetooth.
	 */
	public JSONObject getResultadoMedicion(){
		if(ResultadoMedicionTxp==null){
			Log.d("resultadoMedicion null","BtPlug.getResultadoMedicion");
			Logg.warn("getResultadoMedicion: ResultadoMedicionTxp null","BtPlug.getResultadoMedicion");
		}
		return ResultadoMedicionTxp;
	}
	
	/**
	 * data[0] is the protocol number, data[1] an optional device address, data[5] the transponder
	 * array. Returns 9 once the thread starts, 6 on any exception such as a missing index 5, and 0
	 * when data is empty or no device matches.
	 */
	public Integer startBluetooth(JSONArray data) {
		// Resets shared state so nothing from an earlier run is reported.
		cancelled = false;
		ResultadoMedicionTxp=null;
		status = new JSONObject();
		synchronized (BtPlug.class) { buffer=""; }
		Integer BT_IS_RUNNING = 9;
		Integer BT_ERROR = 6;
		Integer valor=0;
		try {
			Logg.info("Entre al plugin","BtPlug.startBluetooth");
			Log.d("Entre al plugin","BtPlug.startBluetooth");
			if (data != null && data.length() > 0) {
				Log.d("Data no es null","BtPlug.startBluetooth");
		        final int protocolNum = data.getInt(0);
		        Log.d(String.valueOf(protocolNum),"BtPlug.protocol");
		        if(data.length()>1){
		        	deviceAddress = data.getString(1);
					Log.d("Address: "+deviceAddress,"BtPlug.deviceAddress");
					this.fireFlyDevice = searchDevice(deviceAddress);
		        }else{
		        	// Without an address, the first bonded device whose name contains "firefly" in
		        	// any letter case is used.
		        	this.fireFlyDevice = searchFireFlyDevice();
		        }
		        if(this.fireFlyDevice != null){
		        	this.bDriver=new BtDriver(fireFlyDevice);
		        	Logg.info("new bluetooth driver","BtPlug.startBluetooth");
		        	Log.d("Device valido","BtPlug.startBluetooth");
		        	synchronized (BtPlug.class) { buffer+="Address: "+fireFlyDevice.getAddress(); }
		        	Logg.info("Protocolo: "+protocolNum,"BtPlug.startBluetooth");
		        	Log.d("Usando Protocolo "+protocolNum,"BtPlug.startBluetooth");
		            final JSONArray transponders = data.getJSONArray(5);
		            
		            // The thread passes itself as accionMedir's thread argument; FINISHED_OK is
		            // set only on a non-null result, since each failure has already set its own
		            // status.
		            Thread t = new Thread("Bluetooth_Thread") {
		    			@Override
		            	public void run() {
		        			ResultadoMedicionTxp = bDriver.accionMedir(protocolNum, transponders, this);
		        			if(ResultadoMedicionTxp!=null){
		        				BtPlug.updateStatus(Status.BLUETOOTH_FINISHED_OK);
			        			Log.d("Termine update","BtPlug.resultadoMedicion");
			        			Logg.info("Se seteo la variable ResultadoMedicionTxp","BtPlug.startBluetooth");
		        			}
		        		}
		            };
		            t.start();
		            valor = BT_IS_RUNNING;
		        }
			}
		} catch (JSONException ex) {
			Logg.error("JSONException: "+ex.getMessage(),"BtPlug.startBluetooth");
			Log.d("JsonException","BtPlug.startBluetooth");
			valor = BT_ERROR;
		} catch (Exception ex) {
			Logg.error("Excepción: "+ex.getMessage(),"BtPlug.startBluetooth");
			Log.d("Exception Gral","BtPlug.startBluetooth");
			valor = BT_ERROR;
		}
		return valor;
	}

	/**
	 * Exact match on the address string; null when no bonded device matches.
	 */
	private BluetoothDevice searchDevice(String deviceAddress){
		this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if(pairedDevices.size() > 0)
		{
			for(BluetoothDevice device : pairedDevices)
			{
				if(device.getAddress().equals(deviceAddress))
					return device;
			}
		}
		return null;
	}

	/**
	 * The name test ignores case; if several devices match, the set's iteration order decides
	 * which is returned.
	 */
	private BluetoothDevice searchFireFlyDevice(){
		this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if(pairedDevices.size() > 0)
		{
			for(BluetoothDevice device : pairedDevices)
			{
				if(device.getName() != null && device.getName().toLowerCase().contains("firefly"))
					return device;
			}
		}
		return null;
	}
}
