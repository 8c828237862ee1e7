package com.torrofen.printhandutils.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrofen.printhandutils.settings.ParameterStore.Option2;
import com.torrofen.printhandutils.settings.ParameterStore.ValueType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParameterManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final Option2 TRANSPORT = new Option2() {
		@Override
		public String getLabel() {
			return "Transport";
		}

		@Override
		public String getValue() {
			return "transport";
		}
	};

	private ParameterManager advancedSettings(File file) {
		ParameterManager manager = new ParameterManager(file.getPath(), null, new Option2[] { TRANSPORT });
		manager.addParameter("timeout_ipp", TRANSPORT, ValueType.INTEGER, 0, 0, 2000);
		manager.addEnumParameter("default_paper", Arrays.asList("None", "A4"), TRANSPORT, 0, 0, "None");
		manager.load();
		return manager;
	}

	@Test
	public void changedSettingsAreSavedAndReadAtTheNextStart() throws Exception {
		File file = new File(folder.getRoot(), "advancedsettings.xml");
		ParameterManager settings = advancedSettings(file);
		assertEquals(2000, settings.getInt("timeout_ipp", 2000));
		for (ParameterStore.Parameter parameter : settings.getParametersByGroup("transport")) {
			parameter.setValueAndSave(parameter.getType() == ValueType.INTEGER ? (Object) 5000 : "A4");
		}

		ParameterManager reloaded = advancedSettings(file);
		assertEquals(5000, reloaded.getInt("timeout_ipp", 2000));
		assertEquals("A4", reloaded.getString("default_paper", "None"));
	}

	@Test
	public void damagedFileFallsBackToDefaultsAndIsRewritten() throws Exception {
		File file = new File(folder.getRoot(), "advancedsettings.xml");
		Files.write(file.toPath(), "<parameters><parameter>".getBytes());
		ParameterManager settings = advancedSettings(file);
		assertEquals(2000, settings.getInt("timeout_ipp", 2000));
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<key>timeout_ipp</key>"));
	}

	@Test
	public void aValueNoLongerOfferedKeepsTheSettingsAfterIt() throws Exception {
		File file = new File(folder.getRoot(), "advancedsettings.xml");
		Files.write(file.toPath(), ("<parameters><parameter><key>default_paper</key><type>STRING_ENUM</type><value>Legal</value></parameter>"
				+ "<parameter><key>timeout_ipp</key><type>INTEGER</type><value>5000</value></parameter></parameters>").getBytes());
		assertEquals(5000, advancedSettings(file).getInt("timeout_ipp", 2000));
	}
}
