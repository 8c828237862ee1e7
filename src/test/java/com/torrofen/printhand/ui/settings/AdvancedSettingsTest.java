package com.torrofen.printhand.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.AppStart;
import com.torrofen.printhand.ui.phone.ActivitySettingsAdvancedDetails;
import com.torrofen.printhandutils.settings.ParameterStore;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** An engine parameter edited on the advanced settings page is saved and read back by the engine. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

	private ServiceServer server;

	@Before
	public void setUp() throws Exception {
		server = AppStart.prepare();
		AppStart.start();
	}

	@After
	public void tearDown() {
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
	}

	@Test
	public void parameterSavedAndReadByEngine() throws Exception {
		ParameterStore settings = PrinterManager.getAdvancedSettings();
		String group = settings.getGroups()[0].getValue();
		int row = 0;
		for (ParameterStore.Parameter p : settings.getParametersByGroup(group)) {
			if (p.getKey().equals("timeout_bluetooth_discover")) break;
			if (!p.isHidden()) row++;
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingsAdvancedDetails.class)
				.putExtra("categoryID", group).putExtra("categoryName", "General");
		ActivitySettingsAdvancedDetails details = Robolectric.buildActivity(ActivitySettingsAdvancedDetails.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = (ListView) details.findViewById(R.id.parameters_list);
		list.performItemClick(null, row, row);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.setting_value)).setText("7000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7000, PrinterManager.getAdvancedSettings().getInt("timeout_bluetooth_discover", 15000));
	}
}
