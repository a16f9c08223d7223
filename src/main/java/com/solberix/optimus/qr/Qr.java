/*
 * Scans codes from the camera preview and returns the first decoded text as SCAN_RESULT with
 * RESULT_OK. The camera opens in onResume and the surface arrives through surfaceCreated, in
 * either order, so whichever comes second starts the preview. onPause releases the camera. A
 * camera that cannot be opened ends the activity with RESULT_CANCELED.
 */
package com.solberix.optimus.qr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.solberix.optimus.controllers.log.Logg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Muestra la vista previa de la camara y decodifica cada cuadro (NV21) con ZXing, limitado a los
 * modos de SCAN_MODES. Devuelve el texto del primer codigo en SCAN_RESULT.
 */
public class Qr extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/** Id de simbolo de ZBar para codigos QR. */
	public static final int MODE_QR_CODE = 64;

	/**
	 * Its hints are set once in onCreate and then reused for every frame; reset after each attempt
	 * clears decoder state.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<BarcodeFormat> formatos = new ArrayList<BarcodeFormat>();
		// Only MODE_QR_CODE maps to a ZXing format. Any other mode in the array is ignored.
		for (int modo : getIntent().getIntArrayExtra("SCAN_MODES")) {
			if (modo == MODE_QR_CODE) {
				formatos.add(BarcodeFormat.QR_CODE);
			}
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formatos);
		reader.setHints(hints);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open returns the first back-facing camera, or null if there is none. A camera
			// held by another app throws instead, and the catch turns that into the same null
			// path.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Logg.error("No se pudo abrir la camara: " + e.getMessage(), "Qr.onResume");
		}
		if (camera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The preview size is read once here, and onPreviewFrame uses it to interpret every frame.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		// holder is set only after surfaceCreated, so this starts the preview just when the
		// surface came first.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the callback before release stops frames from arriving for a released camera.
		// Releasing also lets other apps use the camera until onResume reopens it.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Logg.error("No se pudo iniciar la vista previa: " + e.getMessage(), "Qr.startPreview");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Kept so onResume can reattach the preview after a pause.
		holder = surfaceHolder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// An NV21 frame begins with a full-resolution luminance plane, so the first width*height
		// bytes are used directly. For a 640x480 preview that is the first 307200 bytes. false
		// means no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
				0, 0, previewSize.width, previewSize.height, false);
		try {
			// On success the text is returned and the activity finishes. A frame with no code
			// throws ReaderException and scanning moves on to the next frame.
			String texto = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", texto));
			finish();
		} catch (ReaderException e) {
			// Sin codigo en este cuadro: se sigue con el proximo
		} finally {
			// Runs after both success and failure, so leftover state from one frame never affects
			// the next.
			reader.reset();
		}
	}
}
