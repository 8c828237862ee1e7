/*
 * Keeps a message body in a temporary file. Callers set the shared temp directory first, create an
 * instance, write through createTempOutputStream, then read through getInputStream. Closing the
 * returned stream deletes the file, so the body can be read once, while closeStream closes without
 * deleting.
 */
package com.torrofen.printhand.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BinaryTempFileBody implements Body {

	/**
	 * Static and shared by every instance. It must be set before any constructor runs.
	 */
	private static File tempDirectory;

    private File tempFile;

    /**
     * Returns an empty string until createTempOutputStream has made a file.
     */
    public String getPath() {
    	return tempFile != null ? tempFile.getAbsolutePath() : "";
    }

    public static void setTempDirectory(File tempDirectory) {
    	BinaryTempFileBody.tempDirectory = tempDirectory;
    }

    public BinaryTempFileBody() {
        if (tempDirectory == null) {
            throw new RuntimeException("setTempDirectory has not been called on BinaryTempFileBody!");
        }
    }

    public OutputStream createTempOutputStream() throws IOException {
        // The mkdirs result is not checked. If the directory is still missing, createTempFile
        // below throws IOException.
        if (tempDirectory != null && !tempDirectory.isDirectory()) {
            tempDirectory.mkdirs();
        }
        // Each call makes a new file and replaces tempFile. An earlier file is then removed only
        // by deleteOnExit.
        tempFile = File.createTempFile("body", null, tempDirectory);
        tempFile.deleteOnExit();
        return new FileOutputStream(tempFile);
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        InputStream in = null;
        try {
            in = new FileInputStream(tempFile);
            return new TempFileInputStream(in);
        } catch (IOException ioe) {
            // in is non-null only if the failure came after the file was opened, and closing it
            // releases the descriptor.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            throw new MessagingException("Unable to open body", ioe);
        }
    }

    // deletes the temp file once the stream is closed
    public class TempFileInputStream extends FilterInputStream {
        public TempFileInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                // Deletion sits in finally, so it happens even when close throws.
                tempFile.delete();
            }
        }

        public void closeStream() throws IOException {
            super.close();
        }
    }

}
