/*
 * Run as a JUnit main, arrancar pairs the Decodificador, starts the Modem and launches Optimus. It
 * then replays each non-blank, non-# line of the calls file: it finds the bridge method by name
 * and argument count, converts each JSON argument to int, boolean or String, idles the main
 * looper, and prints any new javascript: URLs from both views. esperar advances the looper clock
 * and sleeps 100 ms per step, so posted delays and real threads both get time. OptimusTest reuses
 * lanzar, vista, urls and esperarHasta.
 */
package com.solberix.optimus.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solberix.optimus.JSInterface;
import com.solberix.optimus.Optimus;
import com.solberix.optimus.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Arranque bajo Robolectric, que hace de anfitrion Android: lanza Optimus como el sistema y hace de
 * pagina web, llamando al puente "Android" con cada linea del archivo -Dcalls ("metodo [argumentos
 * JSON]", o "wait N" para dejar pasar N segundos). Empareja el Decodificador como FireFly y sirve el
 * Modem en 127.0.0.1, puerto -Dmodem.port.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	public static void main(String[] args) {
		Result resultado = new JUnitCore().run(Arranque.class);
		for (Failure falla : resultado.getFailures()) {
			System.err.println(falla.getTrace());
		}
		System.exit(resultado.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void arrancar() throws Exception {
		new Decodificador(123456789L, 987654321L).emparejar();
		Modem modem = new Modem(Integer.getInteger("modem.port", 8089));
		Optimus optimus = lanzar();
		JSInterface puente = puente(optimus);
		List<String> toa = urls(optimus, R.id.contenedorToa);
		List<String> opt = urls(optimus, R.id.contenedorOptimus);
		int[] vistas = {toa.size(), opt.size()};
		for (String linea : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			linea = linea.trim();
			if (linea.isEmpty() || linea.startsWith("#")) {
				continue;
			}
			System.out.println("> " + linea);
			String[] partes = linea.split("\\s+", 2);
			if (partes[0].equals("wait")) {
				esperar(Long.parseLong(partes[1]) * 1000);
			} else {
				try {
					Object valor = llamar(puente, partes[0], new JSONArray(partes.length > 1 ? partes[1] : "[]"));
					if (valor != null) {
						System.out.println("  = " + valor);
					}
				} catch (InvocationTargetException e) {
					// la pagina recibe la excepcion del metodo como una excepcion de JavaScript
					System.out.println("  ! " + e.getCause());
				}
				shadowOf(Looper.getMainLooper()).idle();
			}
			vistas[0] = imprimir("TOA", toa, vistas[0]);
			vistas[1] = imprimir("Optimus", opt, vistas[1]);
		}
		modem.detener();
	}

	private static int imprimir(String vista, List<String> urls, int desde) {
		for (String url : urls.subList(desde, urls.size())) {
			if (url.startsWith("javascript:")) {
				System.out.println("  " + vista + ": " + url);
			}
		}
		return urls.size();
	}

	private static Object llamar(JSInterface puente, String nombre, JSONArray args) throws Exception {
		for (Method metodo : JSInterface.class.getMethods()) {
			if (metodo.getName().equals(nombre) && metodo.getParameterCount() == args.length()) {
				Class<?>[] tipos = metodo.getParameterTypes();
				Object[] valores = new Object[tipos.length];
				for (int i = 0; i < tipos.length; i++) {
					valores[i] = tipos[i] == int.class ? args.getInt(i)
							: tipos[i] == boolean.class ? (Object) args.getBoolean(i) : args.getString(i);
				}
				return metodo.invoke(puente, valores);
			}
		}
		throw new IllegalArgumentException("El puente no tiene " + nombre + " con " + args.length() + " argumentos");
	}

	/**
	 * Lanza Optimus como el sistema, con el almacenamiento externo montado y el escaner de medios.
	 */
	public static Optimus lanzar() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(EscanerMedios.class, MediaStore.AUTHORITY);
		return Robolectric.buildActivity(Optimus.class).setup().get();
	}

	/**
	 * El objeto que Optimus registro como "Android" en sus vistas web.
	 */
	public static JSInterface puente(Optimus optimus) {
		return (JSInterface) shadowOf(vista(optimus, R.id.contenedorOptimus)).getJavascriptInterface("Android");
	}

	public static WebView vista(Optimus optimus, int contenedor) {
		return (WebView) ((ViewGroup) optimus.findViewById(contenedor)).getChildAt(0);
	}

	/**
	 * Cada URL que la app cargo en la vista web de ese contenedor.
	 */
	public static List<String> urls(Optimus optimus, int contenedor) {
		return ((ShadowWebViewRegistro) Shadow.extract(vista(optimus, contenedor))).urls;
	}

	/**
	 * Deja pasar ms milisegundos mientras el looper principal corre lo que la app le envia.
	 */
	public static void esperar(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/**
	 * Espera hasta que la condicion se cumpla o pasen los segundos dados; devuelve la condicion.
	 */
	public static boolean esperarHasta(Callable<Boolean> condicion, int segundos) throws Exception {
		for (int t = 0; t < segundos * 10 && !condicion.call(); t++) {
			esperar(100);
		}
		return condicion.call();
	}
}
