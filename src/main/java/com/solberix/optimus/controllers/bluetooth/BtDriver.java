/*
 * Runs one Bluetooth RFCOMM measurement session: accionMedir connects to the device, starts a
 * ConnectedThread on the socket, chooses a ModeloIrd protocol object from protocolNum, then for
 * each tuner ("bajada") tunes each requested transponder and records its signal quality. Commands
 * leave through write, which resets the receive state and remembers the command and the thread to
 * wake. dataReceived appends incoming bytes and checks the acknowledgement bytes, and
 * finRecepcionDatos stores the response in the command and notifies that thread. Progress and
 * status go to BtPlug's static methods, and BtPlug.isCancelled is polled so a stop ends the run
 * with null.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BtDriver {	
    /**
     * Bytes received for the command in progress; write clears it before each send, and
     * finRecepcionDatos copies it out as the response.
     */
    private ByteArray dataBuffer=null;
    private BluetoothDevice bDevice=null;
    private BluetoothSocket bSocket=null;
    private ConnectedThread cThread=null;
    private IrdComando comando;
    Thread threadBT;
    /**
     * Outcome flag of accionMedir; it starts false on each run, so a run that never records a
     * non-negative quality returns null.
     */
    boolean datosValidos;
    /**
     * Copy of the last chunk given to dataReceived; only its first nBytesReceived bytes are
     * appended to dataBuffer.
     */
    public byte [] _receiveBuffer=new byte[1024];

    
    /**
     * Bytes counted since the last write or dataSent; dataReceived compares it with the response
     * positions 1, 2 and tamRespuesta.
     */
    private int cantBytesRecibidos = 0;
    /**
     * Set by finRecepcionDatos when a response is complete and cleared again by write.
     */
    boolean finRecepcion;
    
	
	public BtDriver(BluetoothDevice bd) throws RuntimeException {
		try {
			Logg.info("create","BtDriver.BtDriver");
			bDevice = bd;
	    	dataBuffer = new ByteArray();
		} catch (Exception e) {
			Logg.error("Exception: "+e.getMessage(),"BtDriver.BtDriver");
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * Returns one entry per tuner, "bajada0", "bajada1" and so on, each holding listaSqf (objects
	 * with nTxp and a string value), camId and rxId. It returns null on connection failure,
	 * cancellation, model mismatch, timeout, any exception, or when datosValidos ends false, each
	 * after setting a matching status. Each transponders item needs int fields nTxp and region; a
	 * missing one gives NO_VALUE_DATA.
	 */
	public JSONObject accionMedir(int protocolNum, JSONArray transponders, Thread t) {
		BtPlug.updateStatus(Status.BLUETOOTH_PROCESSING);
		JSONObject resultado=new JSONObject();
		ModeloIrd ird=null;
		datosValidos=false;
    	try {
    		// The socket comes from createInsecureRfcommSocket, found by reflection, on RFCOMM
    		// channel 1; any failure before the reader thread starts sets BLUETOOTH_NO_CONNECT and
    		// returns null.
    		Method m = bDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
    		bSocket = (BluetoothSocket) m.invoke(bDevice, 1);
    		Logg.info("Se creó un bDevice","BtDriver.accionMedir");
			Log.d("Se creó un bDevice","BtDriver.accionMedir");
			bSocket.connect();
	   		Logg.info("Se conectó un bDevice","BtDriver.accionMedir");
			Log.d("Se conectó un bDevice","BtDriver.accionMedir");
			cThread = new ConnectedThread(bSocket, this);
			cThread.start();
		} catch (IOException e) {
			BtPlug.updateStatus(Status.BLUETOOTH_NO_CONNECT);
			Logg.error("Error 1: "+e.getMessage(),"BtDriver.accionMedir");
			Log.d("Error 1: "+e.getMessage(),"BtDriver.accionMedir");
			try { 
				bSocket.close();
				if(cThread.isAlive())
					cThread.cancel(); 
				return null;
			} catch (IOException x) {
				Logg.error("Error 2: "+x.getMessage(),"BtDriver.accionMedir");
				Log.d("Error 2: "+x.getMessage(),"BtDriver.accionMedir");
				return null;
			}catch(Exception ea){
				Logg.error("Error 3: "+ea.getMessage(),"BtDriver.accionMedir");
				Log.d("Error 3: "+ea.getMessage(),"BtDriver.accionMedir");
				return null;
			}
		}catch(Exception e){
			BtPlug.updateStatus(Status.BLUETOOTH_NO_CONNECT);
			Logg.error("Error 4: "+e.getMessage(),"BtDriver.accionMedir");
			Log.d("Error 4: "+e.getMessage(),"BtDriver.accionMedir");
			return null;
		}
		
		// An unknown protocolNum leaves ird null; the run then only logs "Ird null", datosValidos
		// stays false, and the result is null with NO_VALUE_DATA.
		switch(protocolNum) {
			case(BtPlug.GLA2):	ird = new GLA2(this, t);
								break;
			case(BtPlug.Lx):	ird = new Lx(this, t);
								break;
			case(BtPlug.LRxx):	ird = new LRxx(this,t);
								break;
			case(BtPlug.LHRxx):	ird = new LHRxx(this,t);
								break;
			case(BtPlug.LHx):	ird = new LHx(this,t);
								break;
			case(BtPlug.LRx):	ird = new LRx(this,t);
								break;
		}
		if(!BtPlug.isCancelled()){
			String NNN;
			String camID;
			String rxID;
			
			BtPlug.addLineToTerminal("Conectando...");
			
			if (ird != null) {
				try {
					// Waits ten seconds after connecting before checking the model; an interrupt
					// during the wait ends the run with NO_VALUE_DATA.
					Thread.sleep(10000L);
					if(ird.verificarModeloDeco()){
						int bajadas=ird.tunnerCount;
						// Declared outside both loops, so a region with no mapping below reuses
						// the previous transponder's tuner, or 0 for the very first.
						byte tunnerId = 0;
						camID="";
						rxID="";
						NNN = "999";
						for(int xBajada=0;xBajada<bajadas;xBajada++)
						{
							if(BtPlug.isCancelled()){
								Logg.warn("Se detuvo el bluetooth","BtDriver.accionMedir");
								Log.d("Se detuvo el bluetooth","BtDriver.accionMedir");
								BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
								return null;
							}
								
							BtPlug.addLineToTerminal("BAJADA: "+(xBajada+1));
							Log.d("Agregando linea BAJADA","Thread.10000");
		
							JSONObject jsonBajada=new JSONObject();
							JSONArray listaSqf=new JSONArray(); 
					
							camID="";
							rxID="";

							// The tuner index is only set on the protocol object when there are
							// several tuners or the protocol is LRx.
							if((bajadas > 1) || protocolNum == BtPlug.LRx)
								ird.setTunnerId((byte) xBajada);
							
							int countTransponders=transponders.length();
							
							int cantIntentosTuner=0;
							final int MAX_INTENTOS_TUNER = 30;
							
							//-----------Loop de los transponders--------------
							
							for (int i=0; i<countTransponders; i++) {
								JSONObject tuple = transponders.getJSONObject(i);
								int nTxp=tuple.getInt("nTxp");
								byte bTransponder = (byte) nTxp;
								int region=tuple.getInt("region");
								// Regions 1 and 3 map to tuner 0, 2 and 4 to 1, 5 and 6 to 4, and
								// 7 and 8 to 3.
								switch(region)
								{
									case 1:tunnerId=0;
									break;
									case 3:tunnerId=0;
									break;
									case 2:tunnerId=1;
									break;
									case 4:tunnerId=1;
									break;
									case 5:tunnerId=4;
									break;
									case 6:tunnerId=4;
									break;
									case 7:tunnerId=3;
									break;
									case 8:tunnerId=3;
									break;
								}
								JSONObject objetoSQF= new JSONObject();
								objetoSQF.put("nTxp", nTxp);
								byte signalQuality=-1;
								if(BtPlug.isCancelled())
								{
									BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
									return null;
								}
								else
								{
									if(cantIntentosTuner==0)
									{
										BtPlug.addLineToTerminal("Conectando TXP "+nTxp+"...");
										Log.d("Conectando TXP","BtPlug");
									}
									
								}
								
								// For LRxx and LRx, user channel 100 is opened once per
								// transponder, before its first tuning attempt.
								if((cantIntentosTuner == 0) && ((protocolNum == BtPlug.LRxx)||(protocolNum == BtPlug.LRx))){
									ird.openUserChannel(100);
								}
								
								// A failed attempt (tuning refused, no status, or status for
								// another transponder) does i-- and continue to retry the same
								// transponder. The counter is raised first, so openTransponder
								// runs at counts 1 to 29, and the 30th pass stores "-1" and moves
								// on.
								cantIntentosTuner++;
								if(cantIntentosTuner < MAX_INTENTOS_TUNER){
									boolean tx=ird.openTransponder(bTransponder, tunnerId);
									if(tx)
									{
										ird.esperarSintoniaTransponder();
										byte[] etatBuffer = ird.getPrimaryStatus();
										if(etatBuffer == null)
										{
											i--;
											continue;
										}
										camID=ird.parseStatusCAMid(etatBuffer);
										rxID=ird.parseStatusRXid(etatBuffer);
										byte txpRet = ird.parseStatusTransponder(etatBuffer);
										signalQuality = ird.parseStatusSignalQuality(etatBuffer);
										// camID and rxID are kept from the latest status read,
										// even one rejected here, and end up in the tuner's camId
										// and rxId.
										if(txpRet != bTransponder)
										{
											Logg.error("Txp No Match txpRet:"+txpRet+"bTXP:"+bTransponder, "BtDriver.accionMedir");
											i--;
											continue;
										}
										else
										{
											cantIntentosTuner=0;
											if(NNN.equals(String.valueOf(signalQuality)))
											{
												objetoSQF.put("value", "-1");
											}
											else
											{
												objetoSQF.put("value", String.valueOf(signalQuality));
											}
			      							listaSqf.put(objetoSQF);
										}
									}else{
										i--;
										continue;
									}
								}else{
									cantIntentosTuner=0;
									Logg.error("TXP: "+nTxp+" TimeOUT","BtDriver.accionMedir");
									objetoSQF.put("value", "-1");
	      							listaSqf.put(objetoSQF);
								}
		      					//fin tuner
		      					
		      					if(BtPlug.isCancelled()){
		      						Logg.warn("Bluetooth cancelado 2","BtDriver.accionMedir");
		      						Log.d("Bluetooth cancelado 2","BtDriver.accionMedir");
		      						BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
		      						return null;
		      					}
					      					
		      						ird.displayText("TXP: "+nTxp+"  SQF: "+signalQuality);
		      						BtPlug.addLineToTerminal("TXP: "+nTxp+"  SQF: "+signalQuality);
						      		Logg.info("TUN: "+tunnerId+"  TXP: "+nTxp+"  SQF: "+signalQuality,"BtDriver.accionMedir");
						      		Log.d("TUN: "+tunnerId+" TXP: "+nTxp,"BtDriver.accionMedir");
		
					      	//---------Fin Validacion SQF
						      		
			      			if(signalQuality > -1){
				      			// A non-negative quality sets the flag; a negative one clears it
				      			// unless this is the last transponder. E.g. qualities 5, -1, 7
				      			// give true, false, true, while 5 then -1 stays true; the flag
				      			// carries over from one tuner to the next.
				      			datosValidos=true;
				      		}else{
				      			if(countTransponders!=(i+1)){
				      				datosValidos=false;
				      			}
	      					}	      		
						} //end for txp
						
						jsonBajada.put("listaSqf", listaSqf);
						jsonBajada.put("camId", camID);
						jsonBajada.put("rxId", rxID);	      		
						resultado.put("bajada"+xBajada, jsonBajada);
						
					} //end for Bajadas
					
					// After all tuners, the device display is blanked and Globales.CANAL_FINAL is
					// opened.
					ird.displayText("");
					ird.openUserChannel(Globales.CANAL_FINAL);
							
					}else{
						// The model check failed; getTimeOut chooses between BLUETOOTH_TIME_OUT
						// and IRD_NO_MATCH.
						if(ird.getTimeOut()){
							BtPlug.updateStatus(Status.BLUETOOTH_TIME_OUT);
						}else{
							BtPlug.updateStatus(Status.IRD_NO_MATCH);
						}
						return null;
					}
					
				} catch(JSONException je) {
					Logg.error("Read catch: "+je.getMessage(),"BtDriver.accionMedir");
					Log.d("Read catch: "+je.getMessage(),"BtDriver.accionMedir");
					BtPlug.updateStatus(Status.NO_VALUE_DATA);
					return null;
				}catch(InterruptedException ie){
					Logg.error("Read catch 2: "+ie.getMessage(),"BtDriver.accionMedir");
					Log.d("Read catch 2: "+ie.getMessage(),"BtDriver.accionMedir");
					BtPlug.updateStatus(Status.NO_VALUE_DATA);
					return null;
				}catch(Exception ep){
					Logg.error("Read catch 3: "+ep.getMessage(),"BtDriver.accionMedir");
					Log.d("Read catch 3: "+ep.getMessage(),"BtDriver.accionMedir");
					BtPlug.updateStatus(Status.NO_VALUE_DATA);
					return null;
				}
			}else{
				Logg.error("Ird null","BtDriver.accionMedi");
				Log.d("Ird null","BtDriver.accionMedi");
			}
						
	       	if(!datosValidos){
	       		resultado=null;
	       		BtPlug.updateStatus(Status.NO_VALUE_DATA);
	       	}
		}else{
			BtPlug.updateStatus(Status.BLUETOOTH_CANCELLED);
			resultado=null;
		}
		return resultado;
	}

	/**
	 * Resets the receive state and stores cmd and t before sending, so the reply is counted from
	 * position 0 and finRecepcionDatos knows which thread to notify. Send errors are logged, not
	 * thrown.
	 */
	public synchronized void write(IrdComando cmd, Thread t) throws NullPointerException 
	{
		if (cmd == null) 
			throw new NullPointerException("Se recibio un objeto comando que era null");
		if (t == null) 
			throw new NullPointerException("Se recibio un thread que era null"); 
		
		finRecepcion = false;
		comando = cmd;
		threadBT = t;
		try {
			dataBuffer.clear();
			cantBytesRecibidos = 0;
			synchronized (cThread) {
				cThread.write(comando.getBytesComando());
			}
		}catch(Exception e){
			Log.e("BluetoothDriver::write","error1",e);
		} 
	}
	
	/**
	 * These three callbacks have empty bodies, so calling them has no effect.
	 */
	public void deviceConnected(boolean paired){
	
	}
	
	public void deviceDisconnected(){
	
	}
	
	public void dtrStateChange(boolean hi){
	
	}

	/**
	 * Fields are cleared in finally even when closing throws, so this instance can't connect
	 * again. BtPlug.stopBluetooth calls this while holding this object's lock, which keeps the
	 * synchronized write and dataReceived out meanwhile.
	 */
	public void close(){
		try{
	        bSocket.close();
			Log.d("Optimus", "close: finalizo correctamente");
		}catch(Exception e){
	    	Log.d("Optimus", "close: entro por el catch");
	    }finally{
			bSocket = null;
			bDevice = null;
			dataBuffer = null;	
	    }
	}

	/**
	 * Vector of boxed bytes; toByteArray is synchronized on the same monitor Vector uses, so no
	 * byte is appended while the copy is made.
	 */
	private class ByteArray extends Vector<Byte> {
		private static final long serialVersionUID = 1L;		
		public synchronized byte[] toByteArray() {
			byte[] b = new byte[super.size()];
			for (int i = 0; i < super.size(); i ++) b[i] = super.elementAt(i).byteValue();
	    	return b;
		}
	}

	/**
	 * Checks run as the count grows, possibly over several calls; e.g. a command with parameters
	 * and tamRespuesta 5, receiving chunks of 1, 1 and 3 bytes, is checked at counts 1, 2 and 5.
	 * With no command pending, bytes still accumulate but are not examined.
	 */
	public synchronized void dataReceived(byte[] _receiveBytes, int nBytesReceived) {       		
		_receiveBuffer = Arrays.copyOf(_receiveBytes,_receiveBytes.length);

		for (int i=0; i<nBytesReceived; i++) {
			dataBuffer.addElement(Byte.valueOf(_receiveBuffer[i]));
		}
		cantBytesRecibidos += nBytesReceived;
	
		if (comando != null) {
			// First byte: acknowledgement of the command
			if (!comando.ACK_CMD && cantBytesRecibidos >= 1) {
			    // ACK sets the flag, so later chunks skip this check; NACK_CMD, NACK_PREFIX or any
			    // other value ends reception at once with the bytes received so far.
			    switch(dataBuffer.elementAt(0).byteValue()) {
					case ModeloIrd.ACK_CMD:
				    	comando.ACK_CMD = true;
				    	break;
					case ModeloIrd.NACK_CMD:
				    	comando.ACK_CMD = false;
				    	finRecepcionDatos();
				    	return;
					case ModeloIrd.NACK_PREFIX:
						comando.NACK_PREFIX = true;
						finRecepcionDatos();
						return;
					default:
				    	finRecepcionDatos(); 
				    	return;
			    }
			}
		
			// Second byte: acknowledgement of the parameters
			if (comando.isComandoConParametros() && !comando.ACK_PARAM && cantBytesRecibidos >= 2) {
			    // Likewise for parameters: only ACK_PARAMS lets reception go on.
			    switch(dataBuffer.elementAt(1).byteValue()) {
					case ModeloIrd.ACK_PARAMS:
					    comando.ACK_PARAM = true;
					    break;
					case ModeloIrd.NACK_PARAMS:
					    comando.ACK_PARAM = false;
					    finRecepcionDatos();
					    return;
					default:
					    finRecepcionDatos();
					    return;
				}
			}
			
			// Last byte of the full response: function result
			if (cantBytesRecibidos >= comando.tamRespuesta) {
			    // Index is tamRespuesta-1; e.g. tamRespuesta 5 checks byte 4. Values other than
			    // ACK_FCNOK/NACK_FCNOK leave the flag as it was, but reception still ends.
			    switch(dataBuffer.elementAt(comando.tamRespuesta-1).byteValue()) {
					case ModeloIrd.ACK_FCNOK:
				    	comando.ACK_FCNOK = true;
				    	break;
					case ModeloIrd.NACK_FCNOK:
				    	comando.ACK_FCNOK = false;
				    	break;
			    }
			    finRecepcionDatos();
			}
	    }
	}
	
	/**
	 * Hands the buffer to the command as its response, clears its timeout flag and drops it so
	 * later bytes are not evaluated, then notifies the thread given to write while holding its
	 * monitor, as Object.notify requires. Exceptions here are swallowed.
	 */
	private final void finRecepcionDatos() {
		try {
			this.finRecepcion = true;
			this.comando.setRespuesta(this.dataBuffer.toByteArray());
		    this.comando.timeout = false;
		    this.comando = null;
		    synchronized (this.threadBT) {
		    	this.threadBT.notify(); 
		    }   	
		} catch (Exception e) { 
		}
	}

	/**
	 * Resets the count and buffer as write does, so counting restarts at position 0.
	 */
	public void dataSent() {
		cantBytesRecibidos = 0;
		dataBuffer.removeAllElements();
	}
}
