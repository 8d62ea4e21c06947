package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * An output stream on a file that the engine names; the engine hands it out for results such as
 * a captured photo.
 */
public class NativeFileOutputStream extends FileOutputStream {
	@Keep
	public NativeFileOutputStream(String path) throws FileNotFoundException {
		// An existing file at path is truncated, and a missing one is created. A missing folder
		// throws FileNotFoundException.
		super(path);
	}
}
