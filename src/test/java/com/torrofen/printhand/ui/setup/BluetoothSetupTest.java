package com.torrofen.printhand.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.PrintPathTest;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A printer paired over Bluetooth, set up from the printer list and through the wizard; its
 * serial port is Robolectric's Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupScreens.SerialPrinter.class)
public class BluetoothSetupTest extends SetupScreens {

	@Test
	public void pairedPrinterIsFoundAndSetUpWithTheDriverChosen() throws Exception {
		pairPrinter("Receipt Printer");
		ActivityPrinterDetails bluetooth = openType("bluetooth");
		final ListView list = (ListView) bluetooth.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 5000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		chooseDriverByHand(bluetooth);
		pickDriver(bluetooth, "Generic", "Generic OKI ML (9 pin dot matrix)");
		assertEquals("00:11:22:33:44:55", PrintHand.printServiceManager.getConnectedPrinter().getTransports().get(0).getUri());
	}

	@Test
	public void wizardSetsUpAPairedPrinterAndPrintsItsTestPage() throws Exception {
		PrintPathTest.setPaid();
		pairPrinter("Epson TM-P80");
		final ActivityWizard wizard = openWizard();
		choose(wizard, R.id.bluetooth);
		final ListView list = (ListView) wizard.findViewById(android.R.id.list);
		idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idleUntil(() -> "test_print".equals(step(wizard)), 15000);
		choose(wizard, R.id.print_test);
		idleUntil(() -> "print_result".equals(step(wizard)), 20000);
		// the page went over the serial port
		assertTrue(SerialPrinter.received.size() > 0);
	}
}
