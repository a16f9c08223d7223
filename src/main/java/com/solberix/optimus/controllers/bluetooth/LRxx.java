/*
 * Adapts the Lx commands to decoders with a tuner selector. openTransponder, openUserChannel and
 * getPrimaryStatus use their own codes and append tunnerId, which starts at 1 and changes through
 * setTunnerId. Status offsets sit one higher than in Lx, read from a 48-byte reply. displayText
 * and verificarModeloDeco are inherited unchanged.
 */
package com.solberix.optimus.controllers.bluetooth;

import java.util.Arrays;

public class LRxx extends Lx {
	/**
	 * These constants hide the same-named ones in Lx; static fields are not overridden, so the Lx
	 * parsers would still read Lx's offsets, which is why every parser is overridden here.
	 */
	protected static final int STATUS_NUM_TXP = 17;
	protected static final int STATUS_CAM_ID_0 = 34;
	protected static final int STATUS_CAM_ID_1 = 35;
	protected static final int STATUS_CAM_ID_2 = 36;
	protected static final int STATUS_CAM_ID_3 = 37;
	protected static final int STATUS_CAM_ID_4 = 38;
	protected static final int STATUS_CAM_ID_5 = 39;
	protected static final int STATUS_RX_ID_0 = 41;
	protected static final int STATUS_RX_ID_1 = 42;
	protected static final int STATUS_RX_ID_2 = 43;
	protected static final int STATUS_RX_ID_3 = 44;
	protected static final int STATUS_RX_ID_4 = 45;
	protected static final int STATUS_RX_ID_5 = 46;
	protected static final int STATUS_SIGNAL_QUALITY = 40;

	protected static final byte OpenTransponderMT      = (byte) 0xA0;
	protected static final byte OpenUserChannelMT      = (byte) 0x9F;
	protected static final byte GetPrimaryStatusMT     = (byte) 0x8A;

	/**
	 * Last byte of each tuner-aware frame.
	 */
	protected byte             tunnerId;

	public LRxx(BtDriver driver, Thread threadBT) {
		super(driver, threadBT);
		// Two tuners by default; LRx and LHx lower this to 1 after calling this constructor.
		tunnerCount = 2;
		tunnerId = 1;
	}
	@Override
	public void setTunnerId(byte tunner) {
		tunnerId = tunner;
	}
	@Override
	protected String parseStatusCAMid(byte[] result) {
		String retu = "";
		long numero = 0;
		try {
			// Same big-endian folding as Lx over offsets 34 to 39; a null or short array returns
			// an empty string.
			numero = (numero << 8) | (result[STATUS_CAM_ID_0] & 0xffL);
			numero = (numero << 8) | (result[STATUS_CAM_ID_1] & 0xffL);
			numero = (numero << 8) | (result[STATUS_CAM_ID_2] & 0xffL);
			numero = (numero << 8) | (result[STATUS_CAM_ID_3] & 0xffL);
			numero = (numero << 8) | (result[STATUS_CAM_ID_4] & 0xffL);
			numero = (numero << 8) | (result[STATUS_CAM_ID_5] & 0xffL);
			retu = numero + "";
		}
		catch (Exception e) {
		}
		return retu;
	}
	@Override
	protected String parseStatusRXid(byte[] result) {
		String retu = "";
		long numero = 0;
		try {
			numero = (numero << 8) | (result[STATUS_RX_ID_0] & 0xffL);
			numero = (numero << 8) | (result[STATUS_RX_ID_1] & 0xffL);
			numero = (numero << 8) | (result[STATUS_RX_ID_2] & 0xffL);
			numero = (numero << 8) | (result[STATUS_RX_ID_3] & 0xffL);
			numero = (numero << 8) | (result[STATUS_RX_ID_4] & 0xffL);
			numero = (numero << 8) | (result[STATUS_RX_ID_5] & 0xffL);

			retu = numero + "";
		}
		catch (Exception e) {
		}
		return retu;
	}
	@Override
	protected byte parseStatusSignalQuality(byte[] result) {
		byte b = -1;
		try {
			b = result[STATUS_SIGNAL_QUALITY];
		}
		catch (Exception e) {
		}
		return b;
	}
	@Override
	protected byte parseStatusTransponder(byte[] result) {
		byte b = -1;
		try {
			// Undoes the zero-based sending in openTransponder: status byte 4 gives 5, and 127
			// wraps to -128 through the byte cast.
			b = (byte) (result[STATUS_NUM_TXP] + 1);
		}
		catch (Exception e) {
		}
		return b;
	}

	@Override
	protected boolean openTransponder(byte numTransp, byte networkId) {
		boolean resu = false;
		// Zero-based: 5 is sent as 4, and 0 wraps to 0xFF.
		byte transpHex = (byte) (numTransp - 1);
		try {
			// The Lx layout plus tunnerId as the last byte.
			byte[] bytesComando = {CMD_PREFIX, OpenTransponderMT, 0, networkId, transpHex, tunnerId};
			IrdComando comando = new IrdComando(bytesComando, 3, true);
			driver.write(comando, threadBT);
			try {
				synchronized (threadBT) {
					// Fixed 1500 ms limit instead of Globales.TIMEOUT_BLUETOOTH.
					if (comando.timeout) threadBT.wait(1500);
				}
			}
			catch (Exception e) {
			}
			resu = this.analizarResultadoComando(comando);
		}
		catch (Exception e) {
		}

		return resu;
	}

	@Override
	protected boolean openUserChannel(int numChannel) {
		boolean resu = false;
		byte channLoHex = (byte) (numChannel & 0x00FF);
		byte channHiHex = (byte) ((numChannel & 0xFF00) >> 8);
		try {
			// The Lx layout plus tunnerId, e.g. channel 300 on tuner 1 becomes FA 9F 01 2C FF FF
			// 01.
			byte[] bytesComando = {CMD_PREFIX, OpenUserChannelMT, channHiHex, channLoHex, (byte) 0xFF, (byte) 0xFF, tunnerId};
			IrdComando comando = new IrdComando(bytesComando, 3, true);
			driver.write(comando, threadBT);
			try {
				synchronized (threadBT) {
					if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}
			catch (Exception e) {
			}
			resu = analizarResultadoComando(comando);
		}
		catch (Exception e) {
		}
		return resu;
	}
	@Override
	protected byte[] getPrimaryStatus() {
		byte[] respuesta = null;
		try {
			byte[] bytesComando = {CMD_PREFIX, GetPrimaryStatusMT, tunnerId};
			// Unlike Lx, this is marked as carrying parameters, with a 48-byte reply that covers
			// the highest offset read, 46.
			IrdComando comando = new IrdComando(bytesComando, 48, true);
			driver.write(comando, threadBT);
			try {
				synchronized (threadBT) {
					if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH);
				}
			}
			catch (Exception e) {
			}
			boolean resu = analizarResultadoComando(comando);
			if (resu) {
				byte[] bytesRespuesta = comando.getBytesRespuesta();
				if (bytesRespuesta != null) {
					respuesta = Arrays.copyOf(bytesRespuesta, bytesRespuesta.length);
				}
			}
		}
		catch (Exception e) {
		}
		return respuesta;
	}
}
