package com.torrofen.printhand.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppStart;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import com.torrofen.printhand.ui.widget.LibraryInfo;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.printservice.core.DriverPackManager;
import com.torrofen.stub.PackServer;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Libraries installed from the stand-in pack server and removed on the settings' libraries page. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ServiceServer server;
	private PackServer packs;
	private File packDir;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = AppStart.prepare();
		AppStart.start();
		// the engine made for this test's app, as its start makes it (the statics outlive a test)
		PrintHand.printServiceManager = new PrinterManager(PrintHand.getContext(), PrintHand.errorReporter);
		packDir = folder.newFolder("packs");
		packs = new PackServer(packDir);
		packs.start(0);
		System.setProperty("printservice.libpacks", packs.getUrl());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingsDetails.class).putExtra("type", "libraries");
		ActivitySettingsDetails details = Robolectric.buildActivity(ActivitySettingsDetails.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the support library wraps the fragment's list in a frame
		list = (ListView) ((ViewGroup) ((ViewGroup) details.findViewById(R.id.details_content)).getChildAt(0)).getChildAt(0);
	}

	@After
	public void tearDown() {
		System.clearProperty("printservice.libpacks");
		packs.close();
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	/** A pack as the server serves it: each name and its bytes, stored with their sizes. */
	private void pack(String name, Object... entries) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(packDir, name)));
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("US-ASCII") : (byte[]) entries[i + 1];
			ZipEntry entry = new ZipEntry((String) entries[i]);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(data);
			out.closeEntry();
		}
		out.close();
	}

	/** The row of the library whose id starts so, and its button pressed; then waits for the install. */
	private Button press(String id) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((LibraryInfo) list.getAdapter().getItem(i)).getLibraryId().startsWith(id)) {
				View row = list.getAdapter().getView(i, null, list);
				Button manage = (Button) row.findViewById(R.id.button_manage);
				String label = String.valueOf(manage.getText());
				manage.performClick();
				long end = System.currentTimeMillis() + 10000;
				while (label.equals(String.valueOf(manage.getText())) && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				return manage;
			}
		}
		throw new AssertionError("no row " + id);
	}

	private static String delete() {
		return RuntimeEnvironment.getApplication().getString(R.string.settings_button_library_delete);
	}

	@Test
	public void driverPackAndFontsInstallAndRemove() throws Exception {
		String suffix = PrintHand.getPlatformName(RuntimeEnvironment.getApplication(), false, true);
		pack("drv_escpr_1_0_" + suffix + ".zip", "phone/escpr", "#!/bin/sh\ncat\n");
		pack("lib_extra_fonts_1_0_1.zip", "sdcard/DroidSans.ttf", "font");
		File renderer = new File(PrintHand.getCacheDir("drv_escpr"), "escpr");
		assertEquals(delete(), press("drv_escpr").getText());
		assertTrue(renderer.canExecute());
		assertNotEquals(delete(), press("drv_escpr").getText());
		assertFalse(renderer.exists());
		File font = new File(PrintHand.getFilesDir("lib_extra_fonts"), "DroidSans.ttf");
		assertEquals(delete(), press("lib_extra_fonts").getText());
		assertEquals("font", new String(Files.readAllBytes(font.toPath()), "US-ASCII"));
		assertNotEquals(delete(), press("lib_extra_fonts").getText());
		assertFalse(font.exists());
	}

	@Test
	public void rendererAndScanDriverInstallAndRemove() throws Exception {
		// the renderer's JNI library can't be had: its pack carries a loadable library of this
		// machine's JDK in its place, which the install's load check takes
		byte[] library = Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libsyslookup.so"));
		pack("lib_k2render_1_21_" + PrintHand.getPlatformName(RuntimeEnvironment.getApplication(), true, false) + ".zip", "phone/libk2renderJNI.so", library);
		File renderer = new File(PrintHand.getCacheDir("lib_k2render"), "libk2renderJNI.so");
		assertEquals(delete(), press("lib_k2render").getText());
		assertTrue(renderer.exists());
		assertNotEquals(delete(), press("lib_k2render").getText());
		assertFalse(renderer.exists());

		String suffix = DriverPackManager.getLibSuffix(RuntimeEnvironment.getApplication(), false, true);
		String[] folders = { "phone/sane/", "", "phone/sane/etc/", "", "phone/sane/etc/sane.d/", "" };
		pack("lib_sane_0_6_" + suffix + ".zip", folders[0], "", folders[2], "", folders[4], "", "phone/sane/etc/sane.d/dll.conf", "");
		pack("lib_sane_pixma_0_6_" + suffix + ".zip", folders[0], "", folders[2], "", folders[4], "", "phone/sane/etc/sane.d/pixma.conf", "bjnp://127.0.0.1\n");
		File conf = new File(PrintHand.getCacheDir("lib_sane_pixma"), "sane/etc/sane.d/pixma.conf");
		assertEquals(delete(), press("SANE|Canon MP Series|").getText());
		assertTrue(conf.exists());
		assertNotEquals(delete(), press("SANE|Canon MP Series|").getText());
		assertFalse(conf.exists());
	}
}
