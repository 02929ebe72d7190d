package com.selnelor.fastboot.utilitily;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file.
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

	public void seek(int pos) throws IOException {
		super.seek(pos);
	}
}
