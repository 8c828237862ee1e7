package com.torrofen.printhand.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.webkit.WebView;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printservice.PrinterManager;
import com.torrofen.stub.ServiceServer;
import com.torrofen.stub.StandInPrinter;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DriveServer;
import standin.GmailServer;

import static com.torrofen.printhand.ui.PrintPathTest.await;
import static com.torrofen.printhand.ui.PrintPathTest.click;
import static com.torrofen.printhand.ui.PrintPathTest.dashboard;
import static com.torrofen.printhand.ui.PrintPathTest.dialog;
import static com.torrofen.printhand.ui.PrintPathTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Gmail and Google Drive sources, signed in through the Play services stand-in, against the
 * Gmail and Drive stand-in servers: list threads, open one and print its body, print an
 * attachment; browse a Drive folder, open a file and print it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GmailDriveTest.DrawnWebView.class)
public class GmailDriveTest {

	/**
	 * Robolectric's WebView draws nothing: this one draws the text of the page it was given, or
	 * of the page at the address it loaded; with no page it draws nothing.
	 */
	@Implements(WebView.class)
	public static class DrawnWebView extends ShadowWebView {
		@Implementation
		protected Picture capturePicture() {
			Picture picture = new Picture();
			String page = page();
			if (page != null) {
				StaticLayout text = new StaticLayout(Html.fromHtml(page), new TextPaint(), 600, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
				text.draw(picture.beginRecording(600, text.getHeight()));
				picture.endRecording();
			}
			return picture;
		}

		private String page() {
			if (getLastLoadDataWithBaseURL() != null) {
				return getLastLoadDataWithBaseURL().data;
			}
			try (InputStream in = new URL(getLastLoadedUrl()).openStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				return null;
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInPrinter standIn;
	private ServiceServer server;
	private GmailServer gmail;
	private DriveServer drive;

	@Before
	public void setUp() throws Exception {
		PrintPathTest.startEngine(folder.newFolder("storage"));
		standIn = new StandInPrinter(folder.newFolder("jobs"));
		server = new ServiceServer(folder.newFolder("reports"));
		server.start(0);
		System.setProperty(PrinterManager.SERVER_SETTING, server.getUrl());
		PrintPathTest.setUpPrinter(standIn);
		PrintPathTest.setPaid();
		PrintPreviewActivity.pageCount = 0;
		// the device's Google account, which the sources sign in with
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
	}

	@After
	public void tearDown() {
		System.clearProperty("gmail.server");
		System.clearProperty("drive.server");
		if (gmail != null) {
			gmail.stop();
		}
		if (drive != null) {
			drive.stop();
		}
		System.clearProperty(PrinterManager.SERVER_SETTING);
		server.close();
		standIn.close();
		PrintPathTest.stopEngine();
	}

	/** Prints all pages of the preview and waits for the job at the printer. */
	private void print(PrintPreviewActivity preview) throws Exception {
		dashboard(preview, R.id.button_print).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(dialog(preview, "dialog"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, standIn.awaitJobs(1, 10000).size());
	}

	/**
	 * Two threads in the inbox, the newer with a photo attached; opens the Gmail source and the
	 * newer thread, with the token expired in between if asked.
	 */
	private ActivityEmailConversation openConversation(boolean expire) throws Exception {
		gmail = new GmailServer("me@example.com");
		System.setProperty("gmail.server", gmail.getUrl());
		gmail.addMessage("t1", mail("Old news", "Nothing new.", null), "INBOX");
		gmail.addMessage("t2", mail("Lunch", "Meet at noon by the fountain.", null), "INBOX", "UNREAD");
		gmail.addMessage("t2", mail("Re: Lunch", "Fine, and here is the map.", PrintPathTest.image(folder.getRoot(), "map.png", Color.BLUE)), "INBOX");

		GmailFragmentHolder.fragment = null;
		start(ActivityDetails.class, new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "gmail"));
		await("threads listed", () -> GmailFragmentHolder.fragment != null && GmailFragmentHolder.fragment.threadList.getCount() == 2
				&& GmailFragmentHolder.fragment.threadList.getItemAtPosition(1) instanceof Gmail.ThreadSummary);
		GmailThreadsFragment threads = GmailFragmentHolder.fragment;
		ListView list = threads.threadList;
		Gmail.ThreadSummary newest = (Gmail.ThreadSummary) list.getItemAtPosition(0);
		assertEquals("Lunch", newest.subject);
		assertEquals("Ann (2)", newest.senders);
		assertTrue(newest.unread);

		if (expire) {
			gmail.expireTokens();
		}
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(threads.getActivity()).getNextStartedActivity();
		assertEquals(ActivityEmailConversation.class.getName(), intent.getComponent().getClassName());
		final ActivityEmailConversation conversation = start(ActivityEmailConversation.class, intent);
		await("conversation shown", () -> body(conversation).contains("Fine, and here is the map."));
		assertTrue(body(conversation).contains("Meet at noon by the fountain."));
		return conversation;
	}

	private static String body(ActivityEmailConversation conversation) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) conversation.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data;
	}

	private static byte[] mail(String subject, String text, File attachment) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom("Ann <ann@example.com>");
		message.setRecipients(Message.RecipientType.TO, "me@example.com");
		message.setSubject(subject);
		message.setSentDate(new Date());
		if (attachment == null) {
			message.setText(text);
		} else {
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text);
			parts.addBodyPart(body);
			MimeBodyPart file = new MimeBodyPart();
			file.attachFile(attachment, "image/png", "base64");
			parts.addBodyPart(file);
			message.setContent(parts);
		}
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}

	@Test
	public void gmailThreadsAreListedAndAConversationPrinted() throws Exception {
		ActivityEmailConversation conversation = openConversation(false);
		conversation.findViewById(R.id.button_print).performClick();
		Intent intent = shadowOf(conversation).getNextStartedActivity();
		assertEquals(ActivityPreviewWebPages.class.getName(), intent.getComponent().getClassName());
		assertEquals("gmail", intent.getStringExtra("type"));
		final ActivityPreviewWebPages preview = start(ActivityPreviewWebPages.class, intent);
		await("pages laid out", () -> PrintPreviewActivity.pageCount > 0);
		print(preview);
	}

	@Test
	public void anExpiredTokenIsRenewedAndTheConversationStillOpens() throws Exception {
		ActivityEmailConversation conversation = openConversation(true);
		assertFalse(conversation.isFinishing());
	}

	@Test
	public void aGmailAttachmentIsPrinted() throws Exception {
		ActivityEmailConversation conversation = openConversation(false);
		// the attachment's link in the page, as a tap on it reaches the page's client
		Matcher link = Pattern.compile("location='([^']*)'").matcher(body(conversation));
		assertTrue(link.find());
		WebView web = (WebView) conversation.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
		await("attachment opened", () -> shadowOf(conversation).peekNextStartedActivity() != null);
		Intent intent = shadowOf(conversation).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), intent.getComponent().getClassName());
		File saved = new File(intent.getData().getPath());
		assertEquals("map.png", saved.getName());
		assertEquals(new File(folder.getRoot(), "map.png").length(), saved.length());
		print(start(ActivityPreviewImages.class, intent));
	}

	@Test
	public void aDriveFolderIsBrowsedAndAFilePrinted() throws Exception {
		File root = folder.newFolder("drive");
		File docs = new File(root, "Docs");
		docs.mkdirs();
		File photo = PrintPathTest.image(docs, "photo.png", Color.RED);
		Files.write(new File(root, "readme.txt").toPath(), "Top".getBytes("UTF-8"));
		drive = new DriveServer(root);
		System.setProperty("drive.server", drive.getUrl());

		ActivityDetails details = start(ActivityDetails.class, new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class).putExtra("type", "google_docs"));
		await("root listed", () -> list(details) != null && position(list(details), "readme.txt") >= 0);
		GoogleDriveBrowserFragment browser = list(details);
		browser.onListItemClick(browser.getListView(), null, position(browser, "Docs"), 0);
		await("folder listed", () -> position(browser, "photo.png") >= 0);
		assertEquals("..", browser.files.get(0).title);
		browser.onListItemClick(browser.getListView(), null, position(browser, "photo.png"), 0);
		await("file opened", () -> shadowOf(details).peekNextStartedActivity() != null);
		Intent intent = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), intent.getComponent().getClassName());
		assertEquals("google_docs", intent.getStringExtra("type"));
		assertEquals(photo.length(), new File(intent.getStringExtra("path")).length());
		print(start(ActivityPreviewImages.class, intent));
	}

	private static GoogleDriveBrowserFragment list(ActivityDetails details) {
		return (GoogleDriveBrowserFragment) details.getSupportFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	}

	private static int position(GoogleDriveBrowserFragment browser, String title) {
		for (int i = 0; browser.getListAdapter() != null && i < browser.files.size(); i++) {
			if (title.equals(browser.files.get(i).title)) {
				return i;
			}
		}
		return -1;
	}
}
