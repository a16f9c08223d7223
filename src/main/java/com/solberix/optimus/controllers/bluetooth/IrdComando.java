/*
 * Holds one command frame for the decoder, the reply length it expects and whether it carries
 * parameters. It also holds the public outcome flags that analizarResultadoComando reads after the
 * wait.
 */
package com.solberix.optimus.controllers.bluetooth;

public final class IrdComando {
    /**
     * Starts true, so a command counts as timed out until this is cleared; the waits in the model
     * classes run only while it is still true.
     */
    public boolean timeout = true;
    public boolean NACK_PREFIX = false;
    public boolean ACK_PARAM = false;
    public boolean ACK_FCNOK = false;
    public boolean ACK_CMD = false;
    byte[] cmdBytes;
    boolean comandoConParametros;
    int tamRespuesta;
    byte[] respuestaBytes; 
             
    public IrdComando(byte[] bytesComando, int tamRespuesta, boolean usaParametros) throws NullPointerException{
        if (bytesComando == null) {
            throw new NullPointerException("El array de bytes que representa al comando es null.");
        }
        cmdBytes = bytesComando;
        comandoConParametros = usaParametros;
        this.tamRespuesta = tamRespuesta;
    }
    
    public final byte[] getBytesComando() {
        return cmdBytes;
    }
    
    public final byte[] getBytesRespuesta() {
        return respuestaBytes;
    }
    
    public final int getTamRespuesta(){
        return tamRespuesta;
    }
    
    public final boolean isComandoConParametros() {
        return comandoConParametros;
    }
    
    public final void setRespuesta(byte[] bytesRes) {
        respuestaBytes= bytesRes;
    }
}
