/*
 * Base for the decoder models: declares the commands and status parsers each model supplies, and
 * holds the reply code constants and tuner count. It also turns an IrdComando's flags into a
 * result once a command's wait is over. Subclasses build frames and wait; this class judges the
 * outcome and records timeouts in timeOut.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

public abstract class ModeloIrd {
	//---------------------------------------
	// Bytes de respuesta
	//---------------------------------------
	protected static final byte CMD_PREFIX            = (byte) 0xFA;
	protected static final byte ACK_CMD               = (byte) 0xF0;
	protected static final byte ACK_PARAMS            = (byte) 0xF2;
	protected static final byte ACK_FCNOK             = (byte) 0xF4;
	protected static final byte ACK_RESET             = (byte) 0xF6;
	protected static final byte NACK_PREFIX           = (byte) 0xFB;
	protected static final byte NACK_CMD              = (byte) 0xF1;
	protected static final byte NACK_PARAMS           = (byte) 0xF3;
	protected static final byte NACK_FCNOK            = (byte) 0xF5;
	protected static final byte NACK_BUSY             = (byte) 0xF7;
	protected static final byte NACK_INUSE            = (byte) 0xF9;
	protected static final byte DATA_ERROR            = (byte) 0xFD;
	protected static final byte CMDBUF_OVFL           = (byte) 0xFF;
	/**
	 * Stays 1 unless a subclass constructor changes it; LRxx sets 2.
	 */
	protected int tunnerCount = 1;
	public boolean timeOut = false;

	protected abstract boolean verificarModeloDeco();//obligatory

	protected abstract boolean openTransponder(byte numTransp, byte networkId);//obligatory

	protected abstract boolean openUserChannel(int numChannel);//obligatory

	protected abstract boolean displayText(String string);//obligatory

	protected abstract byte[] getPrimaryStatus();//obligatory

	protected abstract String parseStatusCAMid(byte[] estado);//obligatory

	protected abstract String parseStatusRXid(byte[] estado);//obligatory

	protected abstract byte parseStatusSignalQuality(byte[] estado);//obligatory

	protected abstract byte parseStatusTransponder(byte[] estado);//obligatory

	protected final void esperarSintoniaTransponder() {
		// An interrupt ends the sleep early and is logged rather than thrown.
		try {
			Thread.sleep(Globales.ESPERA_SINTONIA_TRANSPONDER);
		}
		catch (InterruptedException ex) {
			Logg.error(ex.getMessage(), "ModeloIRD.EsperaSintonia");
		}
	}

	public boolean getTimeOut(){
		return timeOut;
	}

	protected final boolean analizarResultadoComando(IrdComando comando) {
		// Returns true only when the command has not timed out and ACK_FCNOK is set; every other
		// flag combination yields false. A timeout sets timeOut for getTimeOut, and an exception
		// such as a null comando is logged and yields false.
		boolean resu = false;
		// Valide
		try {
			if(!comando.timeout)
			{
				if(comando.ACK_FCNOK)
				{
					resu = true;
				}else
				{
					if(!comando.NACK_PREFIX && comando.ACK_CMD)
					{
						if(comando.isComandoConParametros())
						{
							if(!comando.ACK_PARAM)
							{
								resu = false;
							}
						}
					}
				}
				
			}else
			{
				Log.d("Timeout comando","ResultadoComando");
				timeOut = true;
			}
		}
		catch (Exception e) {
			Log.e("Bluetooth", e.getMessage(), e);
			Log.d("ExceptionComando: " + e.getMessage(), "AnalizarComando");
		}
		return resu;
	}

	/**
	 * Does nothing here; LRxx overrides it to store the tuner used in its frames.
	 */
	public void setTunnerId(byte tunnerId) {    }

}
