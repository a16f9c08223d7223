/*
 * Appends timestamped text lines to one log file per day under a ZENIT folder on external storage.
 * createDirectorioLog must run first, because it resolves the folder and sets existDirectory;
 * until it succeeds, every write is silently dropped. info, warn and error prefix the numeric
 * level and the caller's location. persist then adds the timestamp, and writeFile opens the day's
 * file in append mode for each line. Every use of the shared SimpleDateFormat instances runs under
 * the class lock, through the synchronized methods.
 */
package com.solberix.optimus.controllers.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Permite escribir datos en un archivo (Persistencia).
 * Los logs se escriben en un archivo diario dentro del directorio
 * ZENIT del almacenamiento externo, con el formato:
 * fecha - NIVEL [ubicacion]: mensaje
 */

public final class Logg {

	public static final int LOG_ERROR=1;
	public static final int LOG_WARNING=2;
	public static final int LOG_INFO=3;
	static public int nivel_de_log=0;
	static public boolean log_activado=false;
	/**
	 * Day-stamped pattern used only for the file name, so the first write after midnight starts a
	 * new file.
	 */
	private static final SimpleDateFormat _dateFormatFile=new SimpleDateFormat("yyyy-MM-dd");
	public static boolean existDirectory=false;
	
		
	private static synchronized void writeFile(String message) {
		if(existDirectory){
			File file = new File(directory, "debugZenit_" +_dateFormatFile.format(System.currentTimeMillis()) + ".log" );
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}	
			}
			
			// Opening with append set to true keeps the earlier lines of the day.
			// Try-with-resources closes and flushes the writer after every line, so nothing stays
			// buffered between calls.
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(file, true))) {
				buf.append(message);
				buf.newLine();
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}
	}	
			
	private static final SimpleDateFormat _dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

	//Creación de archivo
	public static final String LOG_DIR_PATH = "file:///SDCard/ZENIT/"; 	
	/**
	 * Stays null until createDirectorioLog finds mounted storage; writeFile only uses it behind
	 * the existDirectory check.
	 */
	private static  File directory=null;
	public static synchronized void createDirectorioLog(){
		Log.d("Logg.createDirectorioLog","entro a crear directorio");
		try{
			Log.d("Logg.createDirectorioLog","entro al try");
			// If storage is not mounted, existDirectory is left unchanged, so logging stays off
			// when it was never enabled.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				File sdCard = Environment.getExternalStorageDirectory();
				Log.d("Logg.createDirectorioLog","se monto el medio");
				directory=new File(sdCard.getAbsolutePath()+"/ZENIT");
				Log.d("Logg.createDirectorioLog","la variable dir tiene: "+directory.getAbsolutePath());
				if(!directory.exists()){
					// A false result from mkdirs leaves logging disabled.
					existDirectory = directory.mkdirs();
					Log.d("Logg.createDirectorioLog","existedirectorio tiene: "+existDirectory);
				}else{
					existDirectory = true;
					Log.d("Logg.createDirectorioLog","existedirectorio tiene: "+existDirectory);
				}
			}else{
				Log.d("Logg.createDirectorioLog","no esta montada la tarjeta");
				}
		} catch (Exception e) {
			Log.d("Logg.createDirectorioLog","error al crear: "+e.getMessage());
		}
	}

	//Funcion persistir
    public static synchronized void persist(String line) {
		String date = 	_dateFormat.format(System.currentTimeMillis());
		String linea = date + line;
		writeFile(linea);
    }	
	//Funcion depuracion
	public static void info(String line, String method) {
		// The level is written as its number, so info("abc", "M.m") produces "<timestamp> - 3
		// [M.m]: abc".
		persist(" - "+ LOG_INFO +" [" + method + "]: " + line);	
	}		
	//Funcion para generar errores
	public static void error(String line, String method) {
		persist(" - "+ LOG_ERROR +" [" + method + "]: " + line);	
	}		
	//Funcion para generar warnings
	public static void warn(String line, String method) {
		persist(" - "+ LOG_WARNING +" [" + method + "]: " + line);	
	}	
	
}
