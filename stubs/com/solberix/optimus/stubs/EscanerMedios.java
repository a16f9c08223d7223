/*
 * Answers only call, returning the given path as a file Uri under EXTRA_STREAM; every other
 * operation returns null or 0.
 */
package com.solberix.optimus.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Stand-in del escaner de MediaStore del sistema (parte del anfitrion): Android indexa el archivo
 * de EXTRA_OUTPUT de una captura de foto de una app con target menor a 30; aqui el archivo queda
 * con su misma Uri.
 */
public class EscanerMedios extends ContentProvider {

	@Override
	public Bundle call(String metodo, String archivo, Bundle extras) {
		Bundle salida = new Bundle();
		salida.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(archivo)));
		return salida;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues valores) {
		return null;
	}

	@Override
	public int delete(Uri uri, String seleccion, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
		return 0;
	}
}
