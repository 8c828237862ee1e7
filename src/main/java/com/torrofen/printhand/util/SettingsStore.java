package com.torrofen.printhand.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torrofen.printhand.services.BitmapLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * Loads images from the web (shared image URLs, Facebook photos and albums). A load that fails on
 * the server's certificate sets untrustedCertificate, so the screen can offer to trust all
 * certificates and load again.
 */
public class SettingsStore {

	public volatile boolean untrustedCertificate;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public SettingsStore(Context context) {
		this.context = context;
	}

	/**
	 * The image at url, scaled down to about width x height; its full size goes into size[0] and
	 * size[1]. Null when it can't be read.
	 */
	public Bitmap loadBitmap(String url, int[] size, int width, int height) {
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		BitmapLoader.prepare(options, size, width, height);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Loads the image off the main thread and shows it in the view, unless the view has been
	 * given another image to show in the meantime.
	 */
	public void displayImage(final String url, final ImageView view) {
		view.setTag(url);
		final int side = Math.max(view.getWidth(), 200);
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, new int[2], side, side);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}.start();
	}

	private byte[] download(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				in.close();
				untrustedCertificate = false;
				return out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (SSLException e) {
			Throwable t = e;
			while (t != null && !(t instanceof CertificateException)) t = t.getCause();
			untrustedCertificate = t != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
