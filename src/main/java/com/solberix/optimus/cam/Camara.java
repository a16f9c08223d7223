/*
 * Builds a JSON record for a photo on disk with keys url, base64, length, width and height, or
 * null if a step fails. A file larger than MAX_FILE_SIZE is first re-encoded as JPEG in place, so
 * the file on disk changes and length and dimensions describe the re-encoded file. Bytes are read
 * through the ContentResolver of the webview's Context.
 */
package com.solberix.optimus.cam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class Camara {
	/**
	 * 37 * 1024 = 37888 bytes; a file of exactly this size is encoded as it is.
	 */
	public static final long MAX_FILE_SIZE = 37*1024;

	private CordovaWebView optWebview;
	
	public Camara(CordovaWebView optWebview) {
		this.optWebview = optWebview;		
	}
	
	public JSONObject getPhotoData(final String imgPath) {
		JSONObject ret = null;
		try {
			ret = this.getPhotoForStore(imgPath);
		} catch (Exception e) {
			Log.d("Optimus", "Camara: " + e.toString());
		}
		return ret;
	}
	
	/**
	 * Returns File.length, or -1 only if that call throws; getPhotoForStore compares the result
	 * with MAX_FILE_SIZE.
	 */
	private long getFileSize(final String src) {
		Log.d("optimus", "getTamanioFoto, path: " + src);
		long ret = -1;
		try {
			File file = new File(src);
			ret = file.length();
			Log.d("optimus", "getTamanioFoto, File lenght: " + ret);
		} catch (Exception e) {
			Log.d("optimus", e.toString());
		}
		return ret;
	}
	
	/**
	 * Reads the whole file in 1024-byte chunks and encodes it with NO_WRAP, so the string has no
	 * line breaks; any failure yields an empty string, not null.
	 */
	private String getBase64FromFile(final String photo) {
		String ret = "";
		try {
			File file = new File(photo);
			Uri uri = Uri.fromFile(file);
			InputStream is = this.optWebview.getContext().getContentResolver().openInputStream(uri);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int bytesRead = is.read(b);
			while (bytesRead != -1) {
				bos.write(b, 0, bytesRead);
				bytesRead = is.read(b);
			}
			is.close();
			ret = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.d("optimus", e.toString());
		}
		return ret;
	}
	
	private JSONObject getPhotoForStore(final String pathImg) {
		JSONObject obj = new JSONObject();
		String photo;
		if (pathImg.contains("file://")) {
			photo = pathImg.substring("file://".length());
		} else {
			photo = pathImg;
		}
		try {
			obj.put("url", pathImg);
			long length = this.getFileSize(photo);
			String photoBase64 = null;
			if (length <= MAX_FILE_SIZE) {
				photoBase64 = this.getBase64FromFile(photo);
				obj.put("base64", photoBase64);
				obj.put("length", length);
			} else  {
				// Recompress with decreasing JPEG quality until the file fits, or quality 0 was tried
				int quality = 80;
				// Each pass overwrites the photo file in place and rereads the previous pass's
				// output, with quality 80, 70, 60 and so on down to 0.
				do {
					Bitmap bmp = BitmapFactory.decodeFile(photo);
					File file = new File(photo);
					OutputStream os = new FileOutputStream(file);
					try {
						bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);
						os.flush();
					} finally {
						os.close();
					}
					quality -= 10;
					length = this.getFileSize(photo);
				} while (length > MAX_FILE_SIZE && quality >= 0);
				photoBase64 = this.getBase64FromFile(photo);
				obj.put("base64", photoBase64);
				obj.put("length", length);
			}
			// If the final file can't be decoded, decodeFile gives null, getWidth throws and the
			// whole record becomes null.
			Bitmap bmp = BitmapFactory.decodeFile(photo);
			obj.put("width", bmp.getWidth());
			obj.put("height", bmp.getHeight());
		} catch (Exception e) {
			Log.d("optimus", e.toString());
			return null;
		}
		
		return obj;
	}

}
