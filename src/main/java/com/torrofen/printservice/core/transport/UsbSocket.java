package com.torrofen.printservice.core.transport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.log.MemoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

class UsbSocket extends Socket {
	final UsbTransport owner;

	UsbSocket(UsbTransport owner) throws IOException, InterruptedException {
		super();
		this.owner = owner;
		String[] parts = owner.uri.substring(6).split("\\|");
		UsbManager uManager = (UsbManager) owner.context.getSystemService(Context.USB_SERVICE);
		device = (UsbDevice)uManager.getDeviceList().get(parts[0]);
		if(device == null) {
			for (Object o : uManager.getDeviceList().values()) {
				UsbDevice uDevice = (UsbDevice)o;
				// Builds decimal vendor and product ids, e.g. "1234_5678"; a device matches when
				// the owner name contains that text.
				String deviceId = "" + uDevice.getVendorId() + "_" + uDevice.getProductId();
				if (owner.name.contains(deviceId)) {
					if (!uManager.hasPermission(uDevice)) {
						UsbPermissionReceiver receiver = new UsbPermissionReceiver(this);
						owner.context.registerReceiver(receiver, new IntentFilter("PRINTSERVICE_USB_PERMISSION"));
						synchronized(receiver) {
							// requestPermission and wait both run while holding the receiver's
							// monitor. onReceive cannot notify before wait releases it, so the
							// broadcast cannot be missed. The wait has no timeout and ends on the
							// broadcast whether permission was granted or not.
							uManager.requestPermission(uDevice, PendingIntent.getBroadcast(owner.context, 0, new Intent("PRINTSERVICE_USB_PERMISSION"), 0));
							receiver.wait();
						}
						owner.context.unregisterReceiver(receiver);
					}
					// The rewritten URI keeps parts 1 and 2 and drops any fourth part, so later
					// lookups find the device directly by name.
					owner.uri = "usb://" + uDevice.getDeviceName() + "|" + parts[1] + "|" + parts[2];
					device = uDevice;
					break;
				}
			}
			if(device == null) {
				throw new IOException(owner.context.getString(R.string.error_device_not_found));
			}
		}
		if(Integer.valueOf(Integer.parseInt(parts[1])) == null) {
			throw new IOException(owner.context.getString(R.string.error_device_not_found));
		}
		iface = device.getInterface(Integer.parseInt(parts[1]));
		inEndpoint = iface.getEndpoint(Integer.parseInt(parts[2]));
		// A missing fourth part or "-1" leaves outEndpoint null.
		if((parts.length > 3) && (!"-1".equals(parts[3]))) {
			outEndpoint = iface.getEndpoint(Integer.parseInt(parts[3]));
		}
		connection = uManager.openDevice(device);

		if(connection == null) {
			throw new IOException(owner.context.getString(R.string.error_device_not_found));
		}
		
		// The interface is claimed with force set, which detaches a kernel driver. This is skipped
		// only for one fixed campaign id.
		if (!PrinterManager.getCampaignId().equals("aselsan")) {
			connection.claimInterface(iface, true);
		}
		
		// Milliseconds UsbOutputStream sleeps after each flush; the default 0 means no pause.
		int chunkDelay = PrinterManager.getAdvancedSettings().getInt("delay_usb", 0);
		
		input = new UsbInputStream(this);
		output = new UsbOutputStream(chunkDelay);
		
		if(device.getVendorId() == 0x03f0) {
			// For known HP product ids, send the matching file from the drv_hplip directory
			// when the string descriptor request returns less than 2 bytes
			try {
				String file = null;
				int pid = device.getProductId();
				if (pid == 0x3d17) file = "";
				if (pid == 0x3e17) file = "";
				if (pid == 0x4817) file = "";
				if (pid == 0x4917) file = "";
				if (pid == 0x3f17) file = "";
				if (pid == 0x517) file = "";
				if (pid == 0x1317) file = "";
				if (pid == 0x4117) file = "";
				if (pid == 0x2B17) file = "";

				if (file != null) {
					byte[] rawPPDHeader = new byte[1024];
					// A reply shorter than 2 bytes, including a failed transfer, triggers sending
					// the file. It is written in chunks of the endpoint's max packet size, each
					// flushed, followed by a 5-second pause.
					if(connection.controlTransfer(0x80, 6, 0x0304, 0x0409, rawPPDHeader, 1024, 3000) < 2) {
						File ppdFile = new File(MemoryManager.getDirectory("drv_hplip"), file);
						if (ppdFile.exists()) {
							FileInputStream fis = new FileInputStream(ppdFile);
							int n;
							byte buf[] = new byte[inEndpoint.getMaxPacketSize()];
							while((n = fis.read(buf)) != -1) {
								output.write(buf, 0, n);
								output.flush();
							}
							fis.close();
							Thread.sleep(5000);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PrinterManager.reportError(e);
			}
		}

	}
	
	private UsbDevice device;
	private UsbInterface iface;
	private UsbEndpoint inEndpoint;
	UsbEndpoint outEndpoint;
	UsbDeviceConnection connection;
	
	private OutputStream output;
	private InputStream input;
	
	@Override
	public OutputStream getOutputStream() {
		return output;
	}
	
	@Override
	public InputStream getInputStream() {
		return input;
	}
	
	@Override
	public void close() {
		// Streams are not flushed here, so UsbTransport.close closes its stream before the socket.
		if(iface != null && connection != null) {
			connection.releaseInterface(iface);
			connection.close();
		}
	}
	
	/**
	 * Buffers up to 16384 bytes and sends them to inEndpoint with a UsbRequest when the buffer
	 * fills or on flush. It sleeps chunkDelay after every flush, even one with nothing buffered.
	 */
	class UsbOutputStream extends OutputStream {
		final int chunkDelay;
		
		UsbOutputStream(int chunkDelay/*data packet delay*/) {
			super();
			this.chunkDelay = chunkDelay;
		}

		private byte[] buffer = new byte[16384];
		private int count;
		
		@Override
		public void write(int value) throws IOException {
			buffer[count++] = (byte)value;
			if(count >= buffer.length) flush();
		}
		
		@Override
		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			while(length > 0) {
				int chunk = this.buffer.length - count;
				if(chunk > length) chunk = length;
				System.arraycopy(buffer, offset, this.buffer, count, chunk);
				length -= chunk;
				offset += chunk;
				count += chunk;
				if(count >= this.buffer.length) flush();
			}
		}
		
		@Override
		public void flush() throws IOException {
			while(count > 0) {
				ByteBuffer data = ByteBuffer.wrap(buffer);
				UsbRequest request = new UsbRequest();
				try {
					request.initialize(connection, inEndpoint);
					if(!request.queue(data, count) || connection.requestWait() == null) throw new IOException("Data transfer error.");
				} finally {
					request.close();
				}
				
				// The buffer position after the transfer is the number of bytes consumed. With
				// count 16384 and position 10000, 6384 bytes move to the front and the loop sends
				// them next.
				int sent = data.position();
				// A position of 0 is taken as the whole buffer sent
				if(sent == 0) sent = count;
				// Move unsent bytes to the front of the buffer
				if(sent < count) System.arraycopy(buffer, sent, buffer, 0, count - sent);
				count -= sent;
			}
			try {
				Thread.sleep(chunkDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void close() throws IOException {
			flush();
		}
	}
}
