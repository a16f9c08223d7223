/*
 * Sends control commands to one decoder model over Bluetooth and reads its status. Each command
 * method builds a byte frame led by CMD_PREFIX, wraps it in an IrdComando with the expected reply
 * length, and passes it to driver.write with threadBT. It then waits on threadBT and lets
 * analizarResultadoComando judge the command's flags. The parseStatus methods read fixed offsets
 * of the array returned by getPrimaryStatus. Failures and exceptions end in false, null, an empty
 * string or -1 instead of a thrown error.
 */
package com.solberix.optimus.controllers.bluetooth;

import java.util.Arrays;

public final class GLA2 extends ModeloIrd {
    protected static final byte OpenPTC                   = 0x47;
    protected static final byte OpenUserChannel           = 0x46;
    protected static final byte DisplayText               = 0x4A;
    protected static final byte Standby                   = 0x01;
    protected static final byte Active                    = 0x02;
    protected static final byte GetCurrentTime            = 0x11;
    protected static final byte GetPrimaryStatus          = 0x03;
    protected static final byte GetSignalQuality          = 0x10;
    
    BtDriver driver;
    /**
     * Every command waits on this monitor after driver.write while its reply is not in, and the
     * wait ends early only if something notifies it.
     */
    private Thread threadBT;
    
    public GLA2(BtDriver driver, Thread threadBT) {
        this.driver = driver;
        this.threadBT = threadBT;
    }
    
    @Override
    protected boolean displayText(String texto) {
        // A null texto throws at texto.length() and the outer catch returns false.
        boolean resu = false;
        try {
            //Bytes del commando
            byte[] bytesComando = new byte[3+texto.length()];
            bytesComando[0] = CMD_PREFIX;
            bytesComando[1] = DisplayText;
            // The length takes one byte and each char keeps only its low 8 bits, so 'A' is 0x41,
            // U+20AC becomes 0xAC, and 300 characters are announced as 44.
            bytesComando[2] = (byte) texto.length();
            for (int i=0; i<texto.length(); i++) {
                bytesComando[i+3] = (byte) texto.charAt(i);
            }
            // 3 is the expected reply size, not the frame size, and true marks the command as
            // carrying parameters.
            IrdComando comando = new IrdComando(bytesComando,3,true);
            //Ejecute
            driver.write(comando,threadBT);
            //Espere
            try {
                // Blocks until threadBT is notified or Globales.TIMEOUT_BLUETOOTH milliseconds pass;
                // an interrupt is ignored and the result flags are read either way.
                synchronized (threadBT) {
                if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH );
                }
            }
            catch (Exception e) {
            }    
            //Analize
            resu = analizarResultadoComando(comando);            
        }
        catch (Exception e) {           
        }
        return resu;
    }

    @Override
    protected boolean openTransponder(byte numTransp, byte tunnerId) {
        boolean resu = false;
        try {
            //Bytes del commando
            byte[] bytesComando = {CMD_PREFIX, OpenPTC, numTransp};
            // The frame is [CMD_PREFIX, OpenPTC, numTransp]: the number goes unchanged, with no 1
            // subtracted as in Lx, and tunnerId is not part of it.
            IrdComando comando = new IrdComando(bytesComando,3,true);
            //Ejecute
            driver.write(comando,threadBT);
            //Espere
            try {
                synchronized (threadBT) {
                // The flag is checked while holding the lock, so no wait happens if it is already
                // false; wait outside synchronized on threadBT would throw
                // IllegalMonitorStateException.
                if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH );
                }
            }
            catch (Exception e) {
            }    
            //Analize
            resu = analizarResultadoComando(comando);
        }
        catch (Exception e) {           
        }
        return resu;
    }

    @Override
    protected boolean openUserChannel(int numChannel) {
        boolean resu = false;
        // High byte first: channel 300 (0x012C) goes as 0x01, 0x2C; bits above 16 are dropped, so
        // 70000 (0x11170) goes as 0x11, 0x70.
        byte channLoHex =  (byte) (numChannel & 0x00FF);
        byte channHiHex =  (byte) ((numChannel & 0xFF00) >> 8);
        try {
            //Bytes del commando
            byte[] bytesComando = {CMD_PREFIX, OpenUserChannel, channHiHex, channLoHex};
            IrdComando comando = new IrdComando(bytesComando,3,true);
            //Ejecute
            driver.write(comando,threadBT);
            //Espere
            try {
                synchronized (threadBT) {
                if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH );
                }
            }
            catch (Exception e) {
            }    
            //Analize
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
           
            // Folds status bytes 29 to 34 big-endian into a long, each masked with 0xffL so bytes
            // from 0x80 up stay positive: 00 00 00 01 02 03 gives "66051". A null or shorter array
            // jumps to the catch, and retu stays empty.
            numero = (numero << 8) | (estado[29] & 0xffL);
            numero = (numero << 8) | (estado[30] & 0xffL);
            numero = (numero << 8) | (estado[31] & 0xffL);
            numero = (numero << 8) | (estado[32] & 0xffL);
            
            numero = (numero << 8) | (estado[33] & 0xffL);
            numero = (numero << 8) | (estado[34] & 0xffL);
            
            retu = numero + "";            
        }
        catch (Exception e) {
        }
        return retu;
    }

    @Override
    protected String parseStatusRXid(byte[] estado) {
        return "";
    }

    @Override
    protected byte parseStatusSignalQuality(byte[] estado) {
        // Returns -1 when the array is null or shorter than 36 bytes; a real 0xFF signal byte also
        // reads as -1.
        byte b = -1;
        try {            
            b = estado[35];            
        }
        catch (Exception e) {
        }
        return b;
    }

    @Override
    protected byte parseStatusTransponder(byte[] estado) {
        byte b = -1;
        try {            
            // Returned as is, without the +1 that Lx and LRxx add, which matches openTransponder
            // here sending the number unchanged.
            b = estado[12];
        }
        catch (Exception e) {
        }
        return b;
    }

    @Override
    protected boolean verificarModeloDeco() {
        boolean respuesta = false;
        try {
            //Bytes del commando
            byte[] bytesComando = {CMD_PREFIX, GetCurrentTime};
            // Expects a 9-byte time reply without parameters; only the flags decide the result,
            // and the reply bytes are not examined.
            IrdComando comando = new IrdComando(bytesComando,9,false);
            //Ejecute
            driver.write(comando,threadBT);
            //Espere
            try {
                synchronized (threadBT) {
                if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH );
                }
            }
            catch (Exception e) {
            }    
            //Analize
            respuesta = analizarResultadoComando(comando);
        }
        catch (Exception e) {           
        }
        return respuesta;
    }
    
    @Override
    protected byte[] getPrimaryStatus() {
        byte[] respuesta = null;
        
        try {
            //Bytes del comando
            byte[] bytesComando = {CMD_PREFIX, GetPrimaryStatus};
            // 37 reply bytes cover the highest offset the parsers read, 35.
            IrdComando comando = new IrdComando(bytesComando,37,false);
            //Ejecute
            driver.write(comando,threadBT);
            //Espere
            try {
                synchronized (threadBT) {
                if (comando.timeout) threadBT.wait(Globales.TIMEOUT_BLUETOOTH );
                }
            }
            catch (Exception e) {
            }    
            //Analize
            boolean resu = analizarResultadoComando(comando);
            // null covers a timeout, a negative outcome, a missing reply and any exception;
            // Arrays.copyOf hands the caller an array separate from the command's.
            if (resu) {
                byte[] bytesRespuesta = comando.getBytesRespuesta();
                if (bytesRespuesta != null) {
                    respuesta = Arrays.copyOf(bytesRespuesta,bytesRespuesta.length);
                }
            }
            
        }
        catch (Exception e) {
        }
        return respuesta;
    }
    
}
