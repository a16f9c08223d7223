/*
 * Base class for the activity tests: before each test it launches Optimus, takes the bridge it
 * registered, and takes the lists of URLs loaded into the TOA and Optimus containers. Tests read
 * those lists to see what native code sent to each page.
 */
package com.solberix.optimus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solberix.optimus.stubs.Arranque;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Optimus lanzado como lo hace el sistema, con el puente que registro en sus vistas web.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OptimusLanzado {
	protected Optimus optimus;
	protected JSInterface puente;
	protected List<String> toa;
	protected List<String> opt;

	@Before
	public void lanzar() {
		optimus = Arranque.lanzar();
		puente = Arranque.puente(optimus);
		toa = Arranque.urls(optimus, R.id.contenedorToa);
		opt = Arranque.urls(optimus, R.id.contenedorOptimus);
	}

	/**
	 * Runs every task posted to the main looper. This is needed because loadJavascript posts its
	 * URL through runOnUiThread.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String ultima(List<String> urls) {
		return urls.get(urls.size() - 1);
	}

	/**
	 * El argumento JSON de la ultima llamada javascript:funcion(...) enviada a esa vista.
	 */
	protected static JSONObject argumento(List<String> urls, String funcion) throws JSONException {
		String url = ultima(urls);
		assertTrue(url, url.startsWith("javascript:" + funcion + "(") && url.endsWith(")"));
		// 12 is the length of "javascript:" plus "(". For example, "javascript:doCallback({...})"
		// is cut right after "doCallback(" and just before the last ")".
		return new JSONObject(url.substring(funcion.length() + 12, url.length() - 1));
	}
}
