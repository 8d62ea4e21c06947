package com.e1c.mobile;

import android.support.annotation.Keep;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An input stream on a file that the engine names; reset() goes back to the start, so a request
 * body can be sent again.
 */
public class NativeFileInputStream extends InputStream {
	private final RandomAccessFile file;

	@Keep
	public NativeFileInputStream(String path) throws FileNotFoundException {
		file = new RandomAccessFile(path, "r");
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return file.read(buffer, offset, count);
	}

	@Override
	public int available() throws IOException {
		// The file length is a long, so the remainder is capped. For example, 3 GB left reports
		// Integer.MAX_VALUE (2147483647).
		return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
	}

	@Override
	public synchronized void reset() throws IOException {
		// No mark is kept. Reset always returns to byte 0, whatever mark() was given.
		file.seek(0);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
