package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.dynamixsofthui.printhandhui.R;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrofen.printhand.ui.dialog.AccountSetupDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.stub.StandInPrinter;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mail source from the dashboard, against an IMAP server on loopback: an account added by
 * manual setup or from a provider preset, its folders and messages listed, a message opened, its
 * body and an attachment printed on the stand-in printer, and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GmailDriveTest.DrawnWebView.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SSL server asks for ciphers that Conscrypt lacks
public class MailTest {

	private static final byte[] CUT = { 0x1d, 'V', 65, 0 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private GreenMail server;
	private StandInPrinter standIn;
	private byte[] png;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		// IMAP over SSL, the presets' protocol: a certificate for 127.0.0.1 made by keytool (store password GreenMail's)
		System.setProperty("greenmail.tls.keystore.file", new File(MailTest.class.getResource("loopback.p12").toURI()).getPath());
		server = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3"), new ServerSetup(0, "127.0.0.1", "imaps") });
		server.start();
		File photo = PrintPathTest.image(folder.getRoot(), "soup.png", Color.RED);
		png = Files.readAllBytes(photo.toPath());
		GreenMailUser user = server.setUser("tim@example.org", "tim", "secret");
		user.deliver(message("Lunch menu", png));
		server.getManagers().getImapHostManager().createMailbox(user, "Receipts").store(message("Receipt", png));
	}

	@After
	public void tearDown() {
		System.clearProperty("mail.server");
		server.stop();
		standIn.close();
		PrintPathTest.stopEngine();
	}

	/** An HTML body with a photo attached. */
	private static MimeMessage message(String subject, byte[] png) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()));
		m.setSubject(subject);
		m.setFrom("Ann <ann@example.org>");
		m.setRecipients(jakarta.mail.Message.RecipientType.TO, "tim@example.org");
		m.setSentDate(new Date());
		MimeMultipart mixed = new MimeMultipart("mixed");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>Soup of the day</p>", "text/html; charset=UTF-8");
		mixed.addBodyPart(html);
		MimeBodyPart photo = new MimeBodyPart();
		photo.setDataHandler(new DataHandler(new ByteArrayDataSource(png, "image/png")));
		photo.setFileName("soup.png");
		mixed.addBodyPart(photo);
		m.setContent(mixed);
		m.saveChanges();
		return m;
	}

	/** The mail source as the dashboard opens it on a phone. */
	private static ActivityDetails mailSource() {
		return PrintPathTest.start(ActivityDetails.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "emails"));
	}

	private static MailAccountsFragment fragment(ActivityDetails details) {
		return (MailAccountsFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_content);
	}

	/** "Add account" from the account picker, then manual IMAP setup; returns the setup dialog. */
	private AlertDialog addAccount(ActivityDetails details, String password) {
		return addAccount(details, password, 1, server.getImap().getPort());
	}

	/** The same with the account type's position (0 POP3, 1 IMAP) and the server's port. */
	private AlertDialog addAccount(ActivityDetails details, String password, int type, int port) {
		AlertDialog dialog = setup(details, "tim@example.org", password);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// the manual part shows, with no security; then the account type is picked
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) dialog.findViewById(R.id.account_setup_account_type)).setSelection(type);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.account_username)).setText("tim");
		((EditText) dialog.findViewById(R.id.account_server)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.account_port)).setText(Integer.toString(port));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** "Add account" from the account picker, the address and password typed; returns the setup dialog. */
	private static AlertDialog setup(ActivityDetails details, String email, String password) {
		details.findViewById(R.id.button_account).performClick();
		// no accounts yet: the picker holds only "Add account"
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AccountSetupDialog setup = (AccountSetupDialog) details.getSupportFragmentManager().findFragmentByTag("DialogFragmentMailAuth");
		AlertDialog dialog = (AlertDialog) setup.getDialog();
		((EditText) dialog.findViewById(R.id.account_email)).setText(email);
		((EditText) dialog.findViewById(R.id.account_password)).setText(password);
		return dialog;
	}

	private static void awaitMessage(MailAccountsFragment mail, String subject) throws InterruptedException {
		PrintPathTest.await(subject + " listed", () -> mail.messageAdapter.getCount() == 1 && subject.equals(mail.messageAdapter.getMessage(0).getSubject()));
	}

	@Test
	public void anAccountIsAddedAndItsFoldersAndMessagesListed() throws Exception {
		ActivityDetails details = mailSource();
		MailAccountsFragment mail = fragment(details);
		addAccount(details, "secret");
		awaitMessage(mail, "Lunch menu");
		assertEquals("tim@example.org", ((Button) details.findViewById(R.id.button_account)).getText().toString());

		details.findViewById(R.id.button_label).performClick();
		AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter folders = labels.getListView().getAdapter();
		assertEquals(2, folders.getCount());
		assertEquals("Inbox", folders.getItem(0));
		assertEquals("Receipts", folders.getItem(1));
		shadowOf(labels).clickOnItem(1);
		awaitMessage(mail, "Receipt");
	}

	@Test
	public void anAccountIsAddedFromThePresetOfItsDomain() throws Exception {
		// the iCloud preset: IMAP over SSL with a valid certificate, its user the address's local part
		System.setProperty("mail.server", "127.0.0.1:" + server.getImaps().getPort());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(MailTest.class.getResourceAsStream("loopback.p12"), "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(ssl);
		ActivityDetails details = mailSource();
		MailAccountsFragment mail = fragment(details);
		setup(details, "tim@icloud.com", "secret").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitMessage(mail, "Lunch menu");
		assertEquals("tim@icloud.com", ((Button) details.findViewById(R.id.button_account)).getText().toString());
	}

	/** The listed message opened in its conversation screen. */
	private ActivityEmailConversation open() throws Exception {
		return open(1, server.getImap().getPort());
	}

	private ActivityEmailConversation open(int type, int port) throws Exception {
		ActivityDetails details = mailSource();
		MailAccountsFragment mail = fragment(details);
		addAccount(details, "secret", type, port);
		awaitMessage(mail, "Lunch menu");
		mail.listView.performItemClick(mail.messageAdapter.getView(0, null, mail.listView), 0, 0);
		PrintPathTest.await("conversation opened", () -> shadowOf(details).peekNextStartedActivity() != null);
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityEmailConversation.class.getName(), intent.getComponent().getClassName());
		ActivityEmailConversation conversation = PrintPathTest.start(ActivityEmailConversation.class, intent);
		WebView web = (WebView) conversation.findViewById(R.id.web_view);
		PrintPathTest.await("message shown", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Soup of the day"));
		return conversation;
	}

	/** Prints from the preview through the pages dialog; returns the job the printer got. */
	private byte[] print(PrintPreviewActivity preview) throws Exception {
		PrintPathTest.dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PrintPathTest.click(PrintPathTest.dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		List<File> jobs = standIn.awaitJobs(1, 10000);
		assertEquals(1, jobs.size());
		return Files.readAllBytes(jobs.get(0).toPath());
	}

	@Test
	public void aMessageIsOpenedAndItsBodyPrinted() throws Exception {
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		ActivityEmailConversation conversation = open();
		conversation.findViewById(R.id.button_print).performClick();
		Intent intent = shadowOf(conversation).getNextStartedActivity();
		assertEquals(ActivityPreviewWebPages.class.getName(), intent.getComponent().getClassName());
		assertEquals("emails", intent.getStringExtra("type"));
		assertEquals("Lunch menu", intent.getStringExtra("title"));
		ActivityPreviewWebPages preview = PrintPathTest.start(ActivityPreviewWebPages.class, intent);
		PrintPathTest.await("pages laid out", () -> PrintPreviewActivity.pageCount > 0);
		// ESC/POS: a cut ends each page
		assertEquals(PrintPreviewActivity.pageCount, PrintPathTest.count(print(preview), CUT));
	}

	@Test
	public void anAttachmentIsOpenedAndPrinted() throws Exception {
		PrintPathTest.setPaid();
		PrintPathTest.setUpPrinter(standIn);
		Intent intent = openAttachment(open());
		assertEquals(1, PrintPathTest.count(print(PrintPathTest.start(ActivityPreviewImages.class, intent)), CUT));
	}

	/** A tap on the attachment's link: the photo is saved and handed to the image preview. */
	private Intent openAttachment(ActivityEmailConversation conversation) throws Exception {
		WebView web = (WebView) conversation.findViewById(R.id.web_view);
		Matcher link = Pattern.compile("location='([^']*)'").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		PrintPathTest.await("attachment opened", () -> shadowOf(conversation).peekNextStartedActivity() != null);
		Intent intent = shadowOf(conversation).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(png, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
		return intent;
	}

	@Test
	public void aPop3MessageAndItsAttachmentAreOpened() throws Exception {
		// POP3: the whole message is fetched at once, and its attachment read from it
		openAttachment(open(0, server.getPop3().getPort()));
	}

	@Test
	public void aWrongPasswordIsShownAndNoAccountKept() throws Exception {
		ActivityDetails details = mailSource();
		AlertDialog setup = addAccount(details, "wrong");
		String title = details.getString(R.string.account_setup_incoming_error);
		PrintPathTest.await("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != setup
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// the setup stays open to be corrected; no account is shown
		assertTrue(setup.isShowing());
		assertEquals(details.getString(R.string.label_accounts), ((Button) details.findViewById(R.id.button_account)).getText().toString());
	}
}
