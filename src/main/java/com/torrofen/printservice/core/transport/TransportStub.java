package com.torrofen.printservice.core.transport;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * The PDF printer's transport: its stream writes the file its uri names, under the external
 * storage folder unless the path is absolute. A connect-only open has no stream.
 */
public class TransportStub extends TransportBase {

	public TransportStub(String name, String uri) {
		super(name, uri);
	}

	@Override
	@SneakyThrows
	public OutputStream openStream(boolean connectOnly) {
		if (connectOnly) {
			return null;
		}
		File file = new File(getUri());
		return new FileOutputStream(file.isAbsolute() ? file : new File(Environment.getExternalStorageDirectory(), getUri()));
	}

	@Override
	public void open() {
	}

	@Override
	public String getError() {
		return null;
	}

	@Override
	public void close() {
	}

}
