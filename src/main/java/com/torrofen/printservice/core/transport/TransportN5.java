/*
 * Turns a byte stream into raster rows for a printer driver reached through RasterPrinter. Each
 * byte written fills a buffer of 72-byte rows, and a full buffer, an explicit flush or close sends
 * the filled rows to RasterPrinter.printRows and zeroes the buffer; close then runs
 * Cleanup.cleanup. open, getError and close on the transport itself do nothing. BitWriter sets
 * single pixels in the same 72-byte-per-row layout, and getTestDirPath picks a storage folder.
 */
package com.torrofen.printservice.core.transport;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import com.torrofen.printservice.log.MemoryManager;
import com.vendor.n5.driver.Cleanup;
import com.vendor.n5.driver.RasterPrinter;

public class TransportN5 extends TransportBase {

	protected TransportN5() {
		super(null, null);
	}
	
	@Override
	public OutputStream openStream(boolean connectOnly) {
		return new N5OutputStream();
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

    public static String getTestDirPath() {
        // Tries external storage first, then internal; returns null when neither folder is
        // available.
        File dir = MemoryManager.getExternalDir("n5_test");
        if (dir == null) {
            Log.d("TAG", "!!! no ext dir");
            dir = MemoryManager.getInternalDir("n5_test");
            if (dir == null) {
                Log.d("TAG", "!!! no int dir");
            }
        }

        if (dir != null) return dir.getAbsolutePath();
        else return null;
    }

    public static void logMessage(String tag, String message) {
	}

    private class N5OutputStream extends OutputStream {

		/**
		 * Starts at 255 rows, so the buffer is 72 * 255 = 18360 bytes unless memory runs short.
		 */
		private int rowsPerBlock = 255;
		private int bufferSize = 72 * rowsPerBlock;

		byte[] buffer = null;
		int position = 0;
		int bytesWritten = 0;
		
		File tempFile = null;
		FileOutputStream tempStream = null;

		ArrayList<Byte> rowList = null;

		public N5OutputStream() {

            logMessage("TAG", "!!! Transport N5: N5 Stream creating. " + "File = " + (tempFile != null));

            boolean memoryAvailable = false;
			// On OutOfMemoryError the row count halves through 127, 63, 31, 15, 7, 3 and 1, and
			// allocation retries; failing at one row throws.
			while (!memoryAvailable) {
				try {
					buffer = new byte[bufferSize];
					memoryAvailable = true;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				if (!memoryAvailable) {
					if (rowsPerBlock == 1) {
                        logMessage("TAG", "!!! Transport N5: not enough memory for buffer " );
						throw new OutOfMemoryError("Not enough memory for print buffer");
					}
					rowsPerBlock /= 2;
					if (rowsPerBlock < 1) rowsPerBlock = 1;
					bufferSize = 72 * rowsPerBlock;
				} 
			}
            logMessage("TAG", "!!! Transport N5: ROWS_COUNT = " + rowsPerBlock + "(of 255), MAX_COLS = " + 72 * 8);

			clearBuffer();
			bytesWritten = 0;

		}

		private void clearBuffer() {
			position = 0;
			for (int i = 0; i < bufferSize; i++) {
				buffer[i] = 0;
			}
		}

		@Override
		public void close() throws IOException {
			flush();
            logMessage("TAG", "!!! Transport N5: N5 Stream close " + "nbytes = " + bytesWritten);

			Cleanup.cleanup();
			super.close();
		}

		@Override
		public void flush() throws IOException {
			super.flush();
			if (position == 0) {

			} else {
				// A full buffer prints every row; a partial one rounds up, so position 150 gives
				// 150 / 72 = 2 rows plus 1 for the 6 leftover bytes, 3 rows, with the zeroed tail
				// padding the last.
				int rows = rowsPerBlock;
				if (position < bufferSize) {
					rows = position / 72;					
					rows += (position % 72) > 0 ? 1 : 0;
				}
					
				// The width argument is 72 * 8 = 576, the bits in one 72-byte row.
				RasterPrinter.printRows(rows, 72 * 8, buffer);

                logMessage("TAG", "!!! flush rows " + buffer.length);

				clearBuffer();
			}
            logMessage("TAG", "!!! Transport N5: N5 Stream flush " + "nbytes = " + bytesWritten);
		}

		@Override
		public void write(int oneByte) throws IOException {

			buffer[position++] = (byte)oneByte;
			bytesWritten++;

			if (position == bufferSize) {
				flush();
			}

		}

	}

	public static class BitWriter {

		/**
		 * The row stride is 576/8 = 72 bytes, and the leftmost pixel is the high bit. For example,
		 * x=10 and y=2 give pos 145 and bit 0x20. A value of 0 clears the bit; any other value
		 * sets it.
		 */
		public static void setPixel(byte[] buffer, int x, int y, byte value) {
			int pos = y * 576 / 8 + x / 8;
			byte bit = (byte)(1 << (8 - 1 - (x % 8)));
			if (value == 0) {
				buffer[pos] = (byte)(~bit & buffer[pos]);
			} else {
				buffer[pos] = (byte)(bit | buffer[pos]);
			}
		}
	}
	
}
