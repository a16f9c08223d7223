/*
 * Records each URL, in order, before the normal loadUrl runs.
 */
package com.solberix.optimus.stubs;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Sombra de Robolectric para WebView (parte del anfitrion, no de la app): guarda cada URL que la
 * app carga, ya que Robolectric solo conserva la ultima.
 */
@Implements(WebView.class)
public class ShadowWebViewRegistro extends ShadowWebView {
	public final List<String> urls = new CopyOnWriteArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}
}
