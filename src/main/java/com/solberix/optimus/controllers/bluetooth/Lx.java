/*
 * Implements the ModeloIrd commands for one decoder family. Each method builds a frame led by
 * CMD_PREFIX and a command code, wraps it in an IrdComando with the expected reply length, and
 * passes it to driver.write with threadBT. If the command has not yet cleared its timeout flag, it
 * waits on threadBT, then asks analizarResultadoComando for the outcome. getPrimaryStatus returns
 * a copy of the 47-byte status reply, from which the parseStatus methods read fixed offsets. LRxx
 * reuses this flow with its own codes and offsets.
 */
package com.solberix.optimus.controllers.bluetooth;

import android.util.Log;

import com.solberix.optimus.controllers.log.Logg;

import java.util.Arrays;

public class Lx extends ModeloIrd {
	protected BtDriver     driver;
	//---------------------------------------
	// Bytes de respuesta de status de deco
	//---------------------------------------
	
	
	protected static final int STATUS_NUM_TXP         = 16;
	/**
	 * Offsets into the getPrimaryStatus reply: transponder at 16, CAM id 33 to 38, signal quality
	 * 39 and receiver id 40 to 45, all inside the 47 bytes requested.
	 */
	protected static final int STATUS_CAM_ID_0        = 33;
	protected static final int STATUS_CAM_ID_1        = 34;
	protected static final int STATUS_CAM_ID_2        = 35;
	protected static final int STATUS_CAM_ID_3        = 36;
	protected static final int STATUS_CAM_ID_4        = 37;
	protected static final int STATUS_CAM_ID_5        = 38;
	protected static final int STATUS_RX_ID_0         = 40;
	protected static final int STATUS_RX_ID_1         = 41;
	protected static final int STATUS_RX_ID_2         = 42;
	protected static final int STATUS_RX_ID_3         = 43;
	protected static final int STATUS_RX_ID_4         = 44;
	protected static final int STATUS_RX_ID_5         = 45;
	
	protected static final int STATUS_SIGNAL_QUALITY  = 39;
	protected static final byte GetCurrentTime         = (byte) 0x91;
	protected static final byte GetPrimaryStatus       = (byte) 0x83;
	//--------------------------------------------------------
	protected static final byte OpenTransponder        = (byte) 0xA7;
	protected static final byte OpenUserChannel        = (byte) 0xA6;
	protected static final byte DisplayText            = (byte) 0xAA;
	
	protected Thread timeOutT;
        /**
         * Monitor that each command waits on after driver.write while its reply is not in; the
         * wait ends early only if something notifies it.
         */
        protected Thread threadBT;
        protected  int cantidadBajadas;
        
	public Lx(BtDriver driver,Thread threadBT) {
		this.driver = driver;
                this.threadBT = threadBT;
	}	
	
	@Override
	protected byte[] getPrimaryStatus() {
		byte[] respuesta = null;
		try {
			byte[] bytesComando = {
				CMD_PREFIX, GetPrimaryStatus
			};
			IrdComando comando = new IrdComando(bytesComando, 47, false);
			driver.write(comando,threadBT);
			try {
				synchronized (threadBT) {
					// Checked under the lock, so no wait happens if the flag is already false;
					// wait must hold threadBT's monitor or it throws IllegalMonitorStateException.
					if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}
			catch (Exception e) {
			}
			boolean resu = analizarResultadoComando(comando);
			if (resu) {
				byte[] bytesRespuesta = comando.getBytesRespuesta();
				if (bytesRespuesta != null) {
					// null is kept on a timeout, a negative outcome, a missing reply or any
					// exception; otherwise the caller gets its own copy.
					respuesta = Arrays.copyOf(bytesRespuesta, bytesRespuesta.length);
                                        
				}
			}
		}
		catch (Exception e) {
		}
		return respuesta;
	}
	@Override
	protected boolean displayText(String message) {
		boolean resu = false;
		try {
			// Bytes del comando
			byte[] bytesComando = new byte[3 + message.length()];
			bytesComando[0] = CMD_PREFIX;
			bytesComando[1] = DisplayText;
			// One length byte and the low 8 bits of each char: 'A' is 0x41, U+20AC becomes 0xAC,
			// and 300 characters are announced as 44; a null message fails above and returns
			// false.
			bytesComando[2] = (byte) message.length();
			for (int i = 0; i < message.length(); i++) {
				bytesComando[i + 3] = (byte) message.charAt(i);
			}
			IrdComando comando = new IrdComando(bytesComando, 3, true);
			// Ejecute
			driver.write(comando,threadBT);
			// Espere
			try {
				synchronized (threadBT) {
					if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}
			catch (Exception e) {
			}
			// Analize
			resu = analizarResultadoComando(comando);
		}
		catch (Exception e) {
		}
		return resu;
	}

	@Override
	protected boolean openTransponder(byte numTransp, byte networkid) {
		boolean resu = false;
		// Sent zero-based: transponder 5 goes as 4, and 0 wraps to 0xFF; parseStatusTransponder
		// adds the 1 back.
		byte transpHex = (byte) (numTransp - 1);
		try {
			// Bytes del commando
			byte[] bytesComando = {
			CMD_PREFIX, OpenTransponder, 0, networkid, transpHex
			};
			IrdComando comando = new IrdComando(bytesComando, 3, true);
			// Ejecute
			driver.write(comando,threadBT);
			// Espere
			try {
				synchronized (threadBT) {
					// Fixed 1500 ms limit instead of Globales.TIMEOUT_BLUETOOTH.
					if (comando.timeout) threadBT.wait(1500);
				}
			}
			catch (Exception e) {
			}
			// Analize
			resu = this.analizarResultadoComando(comando);
		}
		catch (Exception e) {
		}

		return resu;
		
	}

	@Override
	protected boolean openUserChannel(int numChannel) {
		boolean resu = false;
		// High byte first: 300 (0x012C) becomes 0x01, 0x2C; bits above 16 are dropped, so 70000
		// (0x11170) goes as 0x11, 0x70.
		byte channLoHex = (byte) (numChannel & 0x00FF);
		byte channHiHex = (byte) ((numChannel & 0xFF00) >> 8);
		try {
			// Bytes del commando
			byte[] bytesComando = {
					CMD_PREFIX, OpenUserChannel, channHiHex, channLoHex, (byte) 0xFF, (byte) 0xFF
			};
			// The frame ends with two 0xFF bytes, e.g. FA A6 01 2C FF FF for channel 300; 3 is the
			// reply size.
			IrdComando comando = new IrdComando(bytesComando, 3, true);
			// Ejecute
			driver.write(comando,threadBT);
			// Espere
			try {
				synchronized (threadBT) {
					if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}
			catch (Exception e) {
			}
			// Analize
			resu = analizarResultadoComando(comando);
		}
		catch (Exception e) {
		}
		return resu;
	}
	
	@Override
	protected String parseStatusCAMid(byte[] estado) {
		String retu = "";
		long numero = 0;
		try {
			// Six bytes are folded big-endian into a long, each masked with 0xffL so bytes from
			// 0x80 up stay positive: 00 00 00 01 02 03 gives "66051". A short or null array lands
			// in the catch and leaves an empty string.
			numero = (numero << 8) | (estado[STATUS_CAM_ID_0] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_CAM_ID_1] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_CAM_ID_2] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_CAM_ID_3] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_CAM_ID_4] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_CAM_ID_5] & 0xffL);

			retu = numero + "";
		}
		catch (Exception e) {
		}
		return retu;
	}
	@Override
	protected String parseStatusRXid(byte[] estado) {
		String retu = "";
		long numero = 0;
		try {
			numero = (numero << 8) | (estado[STATUS_RX_ID_0] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_RX_ID_1] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_RX_ID_2] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_RX_ID_3] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_RX_ID_4] & 0xffL);
			numero = (numero << 8) | (estado[STATUS_RX_ID_5] & 0xffL);

			retu = numero + "";
		}
		catch (Exception e) {
		}
		return retu;
	}
	@Override
	protected byte parseStatusSignalQuality(byte[] estado) {
		byte b = -1;
		try {
			// Returns -1 when the array is null or shorter than 40 bytes, the same value a real
			// 0xFF signal byte gives.
			b = estado[STATUS_SIGNAL_QUALITY];
		}
		catch (Exception e) {
		}
		return b;
	}
	@Override
	protected byte parseStatusTransponder(byte[] estado) {
		byte b = -1;
		try {
			// Undoes the zero-based sending in openTransponder: status byte 4 gives 5, and the
			// byte cast wraps 127 to -128.
			b = (byte) (estado[STATUS_NUM_TXP] + 1);
		}
		catch (Exception e) {
		}
		return b;
	}
	@Override
	protected boolean verificarModeloDeco() {
		boolean respuesta = false;
		try {
			// Bytes del commando
			byte[] bytesComando = {
					CMD_PREFIX, GetCurrentTime
			};
			// Asks for the current time, expecting 9 reply bytes without parameters; only the
			// flags decide the result.
			IrdComando comando = new IrdComando(bytesComando, 9, false);
			// Ejecute
			driver.write(comando,threadBT);
			// Espere
			try {
				synchronized (threadBT) {
					if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}
			catch (Exception e) {
				Log.e("Bluetooth", e.getMessage(), e);
				Log.d("Error: " + e.getMessage(), "verificarModeloDeco");
			}
			// Analize
			respuesta = analizarResultadoComando(comando);
		}
		catch (Exception e) {
			Logg.error(" - 3 - [L10.verificarModeloDeco] Exception: " + e.getMessage(), "Lx.verificarModeloDeco");
			Log.d("Error verificar: " + e.getMessage(), "Lx.verificarModeloDeco");
		}
		return respuesta;
	}

}
