package com.torrofen.printservice.core;

import android.preference.PreferenceManager;

import com.torrofen.printservice.DriverHandleInfo;
import com.torrofen.printservice.ProgressListener;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.core.connection.RawConnection;
import com.torrofen.printservice.core.driver.PrinterAssetDriver;
import com.torrofen.printservice.core.internal.EscprDriverFamily;
import com.torrofen.printservice.core.internal.GutenprintDriverFamily;
import com.torrofen.printservice.core.internal.N5PrinterFamily;
import com.torrofen.printservice.core.internal.TscProvider;
import com.torrofen.printservice.log.MemoryManager;
import com.torrofen.printservice.log.TreeNode;
import com.torrofen.stub.PackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drivers offered for a printer's make and model, and driver packs fetched from the stand-in pack
 * server and unpacked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DriverPackTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DriverTestSupport support;
	private PackServer server;
	private final RawConnection raw = new RawConnection("Raw", "pdl://127.0.0.1:9100");

	@Before
	public void setUp() throws Exception {
		support = new DriverTestSupport();
		server = new PackServer(folder.newFolder("packs"));
		server.start(0);
		System.setProperty("printservice.libpacks", server.getUrl());
	}

	@After
	public void tearDown() {
		server.close();
		System.clearProperty("printservice.libpacks");
	}

	private List<String> ids(String model) {
		List<String> ids = new ArrayList<String>();
		for (DriverHandleInfo info : support.packs.listDrivers(raw, DriverTestSupport.printer(model, raw))) {
			ids.add(info.getId());
		}
		return ids;
	}

	@Test
	public void listsTheDriversForAMakeAndModel() {
		// a data-file line by any of its synonyms, numbered by its line in the file
		assertTrue(ids("EPSON XP-410 Series").contains("drv_escpr|1.0|epson xp-410 series|3"));
		// the derived Canon synonyms ("canon mp600" from "Canon PIXMA MP600"), a '*' taking the
		// previous synonym's word ("*PIXMA iP5200" after "Canon PIXMA iP4200") and the R variants
		assertTrue(ids("Canon MP600").contains("drv_gutenprint|5.2.9|canon mp600|4"));
		assertTrue(ids("Canon PIXMA iP5200").contains("drv_gutenprint|5.2.9|canon pixma ip5200|3"));
		assertTrue(ids("Canon PIXMA iP5200R").contains("drv_gutenprint|5.2.9|canon pixma ip5200r|3"));
		// an Epson L model without a line of its own falls back to the ESC/P-R driver
		assertTrue(ids("Epson L3150").contains("drv_escpr|epson l3150"));
		// an internal family, and the N5 terminal by its id alone
		assertTrue(ids("TSC Alpha-4L").contains("internal|||tsc_alpha"));
		Printer n5 = DriverTestSupport.printer("Terminal", raw);
		n5.ids.add("N5USB");
		assertEquals(1, support.packs.listDrivers(raw, n5).size());
		assertTrue(support.packs.listDrivers(raw, n5).get(0) instanceof DriverEntry);
		assertTrue(((DriverEntry) support.packs.listDrivers(raw, n5).get(0)).getFamily() instanceof N5PrinterFamily);
		// nothing for an unknown printer
		assertEquals(0, ids("Acme Nothing 1").size());
	}

	@Test
	public void anOplPrinterNamedByItsModelAloneGetsTheOplDriver() {
		// known by its document format; its model has no maker's name in front
		Printer printer = DriverTestSupport.printer("ESP 3.2", raw);
		printer.capabilities.put("pdl", "application/vnd.ek-opl");
		List<String> ids = new ArrayList<String>();
		for (DriverHandleInfo info : support.packs.listDrivers(raw, printer)) {
			ids.add(info.getId());
		}
		assertTrue(ids.toString(), ids.contains("internal|||generic_opl|||JBIG"));
	}

	private static TreeNode find(List<TreeNode> nodes, String name) {
		for (TreeNode node : nodes) {
			if (node.name.equals(name)) {
				return node;
			}
			if (node.children != null && find(node.children, name) != null) {
				return find(node.children, name);
			}
		}
		return null;
	}

	@Test
	public void buildsTheTreeOfAllDrivers() {
		List<TreeNode> tree = support.packs.buildDriverTree(raw);
		// grouped by make, then by series: Kodak > Kodak ESP > Kodak ESP 3.2
		TreeNode kodak = find(tree, "Kodak");
		assertEquals(TreeNode.TYPE_FOLDER, kodak.type);
		TreeNode esp32 = find(kodak.children, "Kodak ESP 3.2");
		assertEquals(TreeNode.TYPE_FILE, esp32.type);
		assertEquals("internal|||generic_opl|||JBIG", esp32.owner.getId());
		// the data files' models are there too
		assertEquals("drv_escpr|1.0|EPSON XP-410 Series|3", find(tree, "EPSON XP-410 Series").owner.getId());
	}

	@Test
	public void downloadsAndUnpacksAPackOnce() throws Exception {
		String suffix = DriverPackManager.getLibSuffix(support.context, true, false);
		File zip = new File(folder.getRoot(), "packs/drv_escpr_1_0_" + suffix + ".zip");
		// a stand-in renderer: the ESC/P-R renderer is a native executable that can't be had
		DriverTestSupport.writePack(zip, "phone/escpr", "#!/bin/sh\ncat\n", "sdcard/model.txt", "XP-410");

		DriverEntry entry = support.entry(DriverTestSupport.printer("EPSON XP-410 Series", raw), EscprDriverFamily.class);
		final List<Integer> progress = new ArrayList<Integer>();
		ProgressListener listener = new ProgressListener() {
			public void onStart() {
			}

			public void onProgress(int percent) {
				progress.add(percent);
			}

			public void onFinished(PrintResult result) {
			}
		};
		assertTrue(support.packs.ensureInstalled(entry, true, listener));
		File renderer = new File(MemoryManager.getInternalDir("drv_escpr"), "escpr");
		assertEquals("#!/bin/sh\ncat\n", new String(Files.readAllBytes(renderer.toPath()), "US-ASCII"));
		assertTrue(renderer.canExecute());
		assertEquals("XP-410", new String(Files.readAllBytes(new File(MemoryManager.getExternalDir("drv_escpr"), "model.txt").toPath()), "US-ASCII"));
		assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(support.context).getString("drv_escpr", null));
		assertFalse(progress.isEmpty());

		// once installed, no download is needed, and a saved printer finds its driver
		zip.delete();
		assertTrue(support.packs.ensureInstalled(entry, false, listener));
		Printer saved = DriverTestSupport.printer("EPSON XP-410 Series", raw);
		saved.driverName = entry.getId();
		saved.driverReadableName = entry.getName();
		assertTrue(support.packs.findDriver(raw, saved, listener) instanceof PrinterAssetDriver);
	}

	@Test
	public void aPackTheServerLacksFailsAndIsNotInstalled() throws Exception {
		DriverEntry entry = support.entry(DriverTestSupport.printer("Canon PIXMA MP600", raw), GutenprintDriverFamily.class);
		try {
			support.packs.ensureInstalled(entry, true, DriverTestSupport.NO_PROGRESS);
			fail("installed a pack the server lacks");
		} catch (Exception e) {
			assertEquals(support.context.getString(com.torrofen.printservice.R.string.error_server_unavailable), e.getMessage());
		}
		assertFalse(new File(MemoryManager.getInternalDir("drv_gutenprint"), "ijsgutenprint").exists());
		// an internal family needs no pack
		assertTrue(support.packs.ensureInstalled(support.entry(DriverTestSupport.printer("TSC Alpha-4L", raw), TscProvider.class), false, DriverTestSupport.NO_PROGRESS));
	}
}
