/*
 * Builds a printable preview of selected SMS and MMS conversations. onCreate sets up the font
 * size, orientation, margin, column and, for printers with unprintable borders, scale options,
 * then starts a MessageLoader thread. That thread reads each conversation's messages and drafts
 * from the telephony provider into a flat Message array, lays them out through checkSlsLicense
 * into the static MessagePagePrinter `layout`, and sets pageCount. It then refreshes the preview
 * and dashboard on the UI thread. Each PrintPage from renderPageSized reads its Picture from
 * `layout` by index, so layout must have run before pages are requested.
 */
package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.analytics.tracking.Analytics;
import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ContactResolver;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.AppState;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.ui.widget.Message;
import com.torrofen.printhand.ui.widget.MessageHeader;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.PageRenderer;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Printer2;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Preview screen for message conversations; geometry inherited from PrintPreviewActivity is in
 * points, while layout works in 254 units per inch.
 */
public class ActivityPreviewMessages extends PrintPreviewActivity {
	
	// Options
	
	private float[] fontScales;
	
	// Data
	
	private MessageLoader loader;
	/**
	 * Looks up contact names for addresses; recreated whenever messages are rebuilt from the
	 * intent.
	 */
	private ContactResolver contactResolver;
	/**
	 * MessageHeader parcelables passed in the "data" extra, one per conversation; also used as the
	 * lock while messages are built.
	 */
	private Parcelable[] inputHeaders;
	/**
	 * Flat list of Message objects: each conversation adds one type 0 header followed by its type
	 * 1 messages and drafts.
	 */
	private Parcelable[] messages;
	/**
	 * Keeps decoded attachment bitmaps referenced; reset on every drawMessages call and on
	 * onDestroy.
	 */
	private List<Bitmap> renderedBitmaps = null;
	
	/**
	 * Static, so the last layout is shared by every instance, and anonymous PrintPage objects read
	 * pages from it by index.
	 */
	private static MessagePagePrinter layout;
	
	private CharSequence[] fontSizeLabels;
	
	/**
	 * Only the body column, read as column 0 by getDraftText.
	 */
	private static final String[] bodyProjection = new String[] {
		"body"
	};
	
	/**
	 * findDraftUri reads these by position: 0 as the row id, 1 as the raw subject, 2 as its
	 * charset.
	 */
	private static final String[] draftProjection = new String[] {
			"_id",
			"sub",
			"sub_cs"
	};
	
	/**
	 * Computed once on the first updateDashboard call; only the page count label is refreshed
	 * afterwards.
	 */
	private String[] dashboardLabels;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        
        // Logs an analytics event naming the messages data source.
        Analytics.logEvent("Preview " + ActivityUtil.sourceNames.get("messages"));
        
        // The connected printer, if any, gets the same context type as this preview.
        contextType = ContextType.DEFAULT;
        
		Printer2 printerSelected = PrintHand.printServiceManager.getConnectedPrinter();
        if(printerSelected != null){
        	printerSelected.setContextType(contextType);
        }
        
        contactResolver = new ContactResolver(this);
		inputHeaders = this.getIntent().getParcelableArrayExtra("data");
		
		// Fill options lists
		
		fontSizeLabels = new CharSequence[3];
		fontSizeLabels[0] = this.getResources().getString(R.string.label_font_size_small);
		fontSizeLabels[1] = this.getResources().getString(R.string.label_font_size_normal);
		fontSizeLabels[2] = this.getResources().getString(R.string.label_font_size_large);
		
		// Indexes match fontSizeLabels, and the fontSize option value indexes straight into this
		// array in checkSlsLicense.
		fontScales = new float[3];
		fontScales[0] = 0.5f;
		fontScales[1] = 0.7f;
		fontScales[2] = 1.0f;
		
		SparseArray<String> labels = new SparseArray<String>(fontSizeLabels.length);
		for(int i = 0; i < fontSizeLabels.length; i++) {
			labels.put(i, fontSizeLabels[i].toString());
		}
		XOption fontSizeOption = new XOption(
				"fontSize",
				this.getResources().getString(R.string.label_font_size),
				labels);
		// Defaults to index 1, the normal label, which maps to scale 0.7.
		fontSizeOption.setValue(1);
		options.add(fontSizeOption);
        
        options.add(orientationOption);

        // The default page size is already in points, as in reloadPreview.
        int pageWidth = PrintPreviewActivity.pageWidth;
        int pageHeight = PrintPreviewActivity.pageHeight;
        if(printerSelected != null){
            try {
                pageWidth = printerSelected.getParameterGroup().getWidth();
                pageHeight = printerSelected.getParameterGroup().getHeight();
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }
        }

        // The same SparseArray is emptied and refilled with margin choices, keyed by their
        // original index in marginLabels.
        labels.clear();
        
		for(int i = 0; i < marginLabels.length; i++) {
			// A margin is offered only when its inch value in points is under a quarter of the
			// page width and no more than a quarter of its height. For a 612 by 792 point page
			// that allows margins below 153 points (about 2.1 inches).
			if(pageWidth / 4 > marginValues[i] * 72 && pageHeight / 4 >= marginValues[i] * 72) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		
		XOption pageMargins = new XOption(
				"margins",
				this.getResources().getString(R.string.label_page_margins),
				labels);
		// Defaults to index 2; reloadPreview clamps this when fewer choices fit the page.
		pageMargins.setValue(2);
		options.add(pageMargins);

		options.add(columnsOption);
		
		// Scale and printer margin options are offered only when the printer's print area does not
		// cover the whole page rectangle.
		if(printerSelected != null){
            try {
                if (!printerSelected.getParameterGroup().getPrintArea().contains(0, 0, printerSelected.getParameterGroup().getWidth(), printerSelected.getParameterGroup().getHeight())) {
                    options.add(scaleOption);
                    options.add(marginsOption);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }
		}
		
		// Runs after every option has been added so saved values can be applied to all of them.
		loadSavedOptions();
		
		// Check if this is first run of the activity
		// and launch loading if it is
		
		if(savedInstanceState == null) {
			// Only a fresh start builds messages here; a restored activity starts no loader in
			// onCreate.
			loader = new MessageLoader(true);
			loader.start();
		}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the list that keeps attachment bitmaps referenced.
        renderedBitmaps = null;
    }

    @Override
	protected void reloadPreview() {
    	// Printer and page size are read again, since the connected printer may have changed since
    	// onCreate.
    	int pageWidth = PrintPreviewActivity.pageWidth;
    	int pageHeight = PrintPreviewActivity.pageHeight;
		Printer2 printerSelected = PrintHand.printServiceManager.getConnectedPrinter();
		if(printerSelected != null){
			try {
				pageWidth = printerSelected.getParameterGroup().getWidth();
				pageHeight = printerSelected.getParameterGroup().getHeight();
				if(!printerSelected.getParameterGroup().getPrintArea().contains(0, 0, printerSelected.getParameterGroup().getWidth(), printerSelected.getParameterGroup().getHeight())) {
					// The contains check keeps the two options from being added twice on repeated
					// reloads.
					if(!options.contains(scaleOption)) {
						options.add(scaleOption);
						options.add(marginsOption);
					}
				} else {
					if(options.contains(scaleOption)) {
						options.remove(scaleOption);
						options.remove(marginsOption);
					}
				}
			} catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();	
			}
		} else {
			// Without a printer there is no print area, so the scale and margins options are
			// withdrawn.
			if(options.contains(scaleOption)) {
				options.remove(scaleOption);
				options.remove(marginsOption);
			}
		}
		
		restoreOptions();
		
		// Stays 2 if no margins option is present.
		int selected = 2;
		
		for(XOption option: options) {
			if(option.getId().equals("margins")) {
				selected = option.getValue();
			}
		}
		
		SparseArray<String> labels = new SparseArray<String>(marginLabels.length);
		
		// Same page size filter as onCreate, now for the current page size.
		for(int i = 0; i < marginLabels.length; i++) {
			if(pageWidth / 4 > marginValues[i] * 72 && pageHeight / 4 >= marginValues[i] * 72) {
				labels.put(i, marginLabels[i].toString());
			}
		}
		
		XOption pageMargins = new XOption(
				"margins",
				this.getResources().getString(R.string.label_page_margins),
				labels);
		
		// Clamps a saved index that is out of range for the smaller set. For example, 2 allowed
		// choices and a saved value of 3 give 1.
		if(selected >= labels.size()) {
			selected = labels.size() - 1;
		}
		
		pageMargins.setValue(selected);
		
		// Replaces the margins option in place, keeping its position in the list, which
		// checkSlsLicense depends on.
		for(int i = 0; i < options.size(); i++) {
			if(options.get(i).getId().equals("margins")) {
				options.set(i, pageMargins);
				break;
			}
		}
		
		// Without messages, the header list is read again and rebuilt; otherwise the loader only
		// lays out the existing messages again.
		if (messages == null) {
	    	contactResolver = new ContactResolver(this);
			inputHeaders = this.getIntent().getParcelableArrayExtra("data");
	    	loader = new MessageLoader(true);
		    loader.start();
	    } else {
	    	loader = new MessageLoader(false);
	    	loader.start();
	    }
	}

	@Override
	protected void prepareDocument() {
		// Sends two analytics events, one with the data source in the name and one with it as a
		// dimension.
		String dataSource = ActivityUtil.sourceNames.get("messages");
		Hashtable<String, String> dimensions = new Hashtable<String, String>();
		dimensions.put("data source", dataSource);
		Analytics.logEvent("Print data " + dataSource);
		Analytics.logEvent("Print data", dimensions);
	}
	
	@Override
	protected PrintPage renderPage(int pageNumber, int width, int height, int scale) {
		// Uses one scale for both axes.
		return renderPageSized(pageNumber, width, height, scale, scale);
	}
	
	@Override
	protected PrintPage renderPageSized(final int pageNumber, final int width, final int height, final int scaleX, final int scaleY) {
		// Each page lazily fetches its Picture once and caches it together with the rotation flag.
		return new PrintPage() {
			
			private Picture picture;
			private boolean rotated;

			@Override
			public Picture getPicture() {
				// Valid only after checkSlsLicense has filled layout, with pageNumber below
				// pageCount.
				return ActivityPreviewMessages.layout.getPictures().elementAt(pageNumber);
			}

			@Override
			public Bitmap getBitmap(Rect pageBounds) {
				Rect rect = new Rect(pageBounds);

				Bitmap bitmap = Bitmap.createBitmap(
						rect.width(),
						rect.height(),
						Bitmap.Config.ARGB_8888);
				int scaleWidth = scaleX;
				int scaleHeight = scaleY;
				
				if(picture == null) {
					picture = getPicture();
					// Rotation is needed when the picture's orientation differs from the requested
					// page's. For example, a 2159 by 2794 picture on an 842 by 595 page gives
					// false ^ true, so it is rotated.
					rotated = (picture.getWidth() > picture.getHeight()) ^ (width > height);  
				}
				
				// Check current printer
				
				Printer2 printerSelected = PrintHand.printServiceManager.getConnectedPrinter();
				if(printerSelected != null){
					try {
						Rect imageableArea = printerSelected.getParameterGroup().getPrintArea();
						// Pixels per 72 points of printable width. For a 1200 px bitmap and a 576
						// point print area this is 150; if that is more than 1 away from scaleX,
						// the height uses it too so both axes match.
						scaleWidth = rect.width() * 72 / imageableArea.width();
						if(Math.abs(scaleX - scaleWidth) > 1) scaleHeight = scaleWidth; 
					} catch (Exception e) {
		                CrashReporter.logException(e);
		                e.printStackTrace();	
					}
				}
				
				// Converts points to pixels. For example, 612 points at scale 150 gives 612*150/72
				// = 1275.
				int drawWidth = width * scaleWidth / 72;
				int drawHeight = height * scaleHeight / 72;
				
				Canvas canvas = new Canvas(bitmap);

				Rect dst = null;
				
				// Turns the canvas a quarter turn and shifts it so the sideways picture lands
				// inside the bitmap; the destination swaps width and height to match.
				if(rotated) {
					canvas.rotate(90);
					canvas.translate(-rect.top, -rect.right);
					dst = new Rect(0, 0, drawHeight, drawWidth);
				} else {
					canvas.translate(-rect.left, -rect.top);
					dst = new Rect(0, 0, drawWidth, drawHeight);
				}
				
				// A new ARGB_8888 bitmap starts transparent, so the page is filled white before
				// drawing.
				canvas.drawColor(Color.WHITE);
				canvas.drawPicture(picture, dst);

				return bitmap;
			}
		};
	}
	
	/**
	 * Background thread; rebuild decides whether messages are read from the provider again or only
	 * laid out anew.
	 */
	private class MessageLoader extends Thread {
		
		boolean rebuild;

		public MessageLoader(boolean rebuild) {
			this.rebuild = rebuild;
		}
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// Progress is shown on the UI thread before the slow provider queries begin.
					showProgress(ActivityPreviewMessages.this.getResources().getString(R.string.label_processing));				
				}
			});
			com.android.mms.c.b.a(PrintHand.getContext());
			if(rebuild) {
				// Loaders holding the same header array build messages one at a time.
				synchronized (inputHeaders) {
					setMessages(buildMessages(inputHeaders));
				}
			}
			// Runs on this worker thread and does the page layout, setting layout and pageCount
			// before the UI refresh below.
			checkSlsLicense();
			ActivityPreviewMessages.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Preview, dashboard and dialog dismissal come last, after layout and
					// pageCount are ready.
					ActivityPreviewMessages.this.layoutPreview();
					updateDashboard();
					dismissDialogs();
				}
			});
		}
	}

	/**
	 * For each conversation header this adds a type 0 header, then one type 1 Message per SMS or
	 * MMS row in the thread, then at most one draft.
	 */
	private Message[] buildMessages(Parcelable[] parcelables) {
		Vector<Message> messages = new Vector<Message>();
		for (int i = 0; i < parcelables.length; i++) {
			// The conversation URI is built from the header's threadId.
			Uri thread = Uri.parse("content://mms-sms/conversations" + "/" +
					((MessageHeader)parcelables[i]).threadId);
			// Type 0 marks a conversation header; it carries only name and address.
			messages.add(new Message(0, ((MessageHeader)parcelables[i]).name, 
					((MessageHeader)parcelables[i]).address, null, null, null, null));
			// Fetch SMS/MMS
			Cursor cursorMessages = getContentResolver().query(thread, new String[] {
					"transport_type",
					"_id",
					"thread_id",
					"address",
					"body",
					"date",
					"read",
					"type",
					"status",
					"sub",
					"sub_cs",
					"date",
					"read",
					"m_type",
					"msg_box",
					"d_rpt",
					"rr",
					"err_type"
				},
				null,
				null,
				null);
			// The getString and getInt calls below index this projection by position (0 transport,
			// 1 _id, 3 address, 4 body, 5 date, 7 type, 9 sub, 10 sub_cs, 13 m_type), so
			// reordering columns would break them.
			while(cursorMessages.moveToNext()) {
				String name = null;
				String address = null;
				List<Uri> attachments = null;
				String body = "";
				String subject = null;
				String time;
				// Transport decides how the row is read; rows with other values are skipped.
				String transport = cursorMessages.getString(0);
				// Column 1 is _id, the row id of this message.
				long messageId = cursorMessages.getLong(1);
				if("sms".equals(transport)) {
					ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
					int type = cursorMessages.getInt(7);
					address = cursorMessages.getString(3);
					if(type == 5 || type == 4 || type == 2 || type == 6) {
						// Sent, outbox, failed or queued messages
						name = PrintHand.getContext().getResources().getString(R.string.label_me);
					} else {
						// Any other type is treated as received, and the sender name comes from a
						// contact lookup of the address.
						name= contactResolver.resolveName(address);
					}
					body = cursorMessages.getString(4);
					long date = cursorMessages.getLong(5);
					// SMS dates are already milliseconds, unlike the MMS dates below, which are
					// multiplied by 1000.
					time = String.format(getString(R.string.sent_on), ActivityUtil.formatDate(PrintHand.getContext(), date));
				} else if ("mms".equals(transport)) {
					Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
					cursorMessages.getInt(14);
					int msgType = cursorMessages.getInt(13);
					String rawSubject = cursorMessages.getString(9);
			        // A non-empty subject is turned back into bytes and decoded with the charset
			        // from sub_cs.
			        if(!TextUtils.isEmpty(rawSubject)) {
			        	EncodedStringValue encodedSubject = new EncodedStringValue(
			                    cursorMessages.getInt(10), PduPersister.getBytes(rawSubject));
			        	subject = encodedSubject.getString();
			        }
			        PduPersister persister = PduPersister.getPduPersister(this);
					try {
						// m_type 130 is handled as a NotificationInd: the body is its content
						// location and the time is its expiry in seconds converted to
						// milliseconds.
						if (130 == msgType) {
			                NotificationInd retrieveConf = (NotificationInd) persister.load(
			                        uri);
			                EncodedStringValue from = retrieveConf.getFrom();
			                // With no sender, both name and address become the anonymous label.
			                if (from != null) {
			                    address = from.getString();
			                    name = contactResolver.resolveName(address);
			                } else {
			                	name = PrintHand.getContext().getResources().getString(R.string.label_anonymous);
			                	address = name;
			                }
			                body = new String(retrieveConf.getContentLocation());
			                time = String.format(getString(R.string.sent_on), ActivityUtil.formatDate(this, retrieveConf.getExpiry() * 1000L));
			            } else {
			            	// Every other m_type is loaded as a MultimediaMessagePdu; retrieve
			            	// confirmations take their sender from the PDU, and anything else is
			            	// cast to SendReq and labelled as me.
			            	MultimediaMessagePdu pdu = (MultimediaMessagePdu) persister.load(uri);
			            	com.android.mms.d.n slideshow = com.android.mms.d.n.a(this, pdu.getBody()); 
			                if(msgType == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
			                	RetrieveConf retrieveConf = (RetrieveConf) pdu;
			                	EncodedStringValue from = retrieveConf.getFrom();
			                	if (from != null) {
				                    address = from.getString();
				                    name = contactResolver.resolveName(address);
				                } else {
				                	name = PrintHand.getContext().getResources().getString(R.string.label_anonymous);
				                	address = name;
				                }
			                	time = String.format(getString(R.string.sent_on), ActivityUtil.formatDate(this, retrieveConf.getDate() * 1000L));
			                } else {
			                	address = PrintHand.getContext().getResources().getString(R.string.label_me);
			                	SendReq sendReq = (SendReq) pdu;
			                	long date = sendReq.getDate() * 1000L;
			                	name = address;
			                	time = String.format(getString(R.string.sent_on), ActivityUtil.formatDate(this, date));
			                }
			                // body is overwritten by each slide where slide.c() holds, so the last
			                // such slide wins; attachments collect from every slide where
			                // slide.d() holds and m.k() does not.
			                for(int k = 0; k < slideshow.size(); k++) {
			                	com.android.mms.d.m slide = slideshow.d(k);
								if(slide != null && slide.c()) {
									if (slide.e().k()) {
										body = PrintHand.getContext().getResources().getString(R.string.label_drm_protected);
									} else {
										body = slide.e().n();										
									}
								}
								if(slide != null && slide.d()) {
									com.android.mms.d.f m = slide.f();
									if(!m.k()) {
										Uri u = m.c();
										if(attachments == null) {
											attachments = new ArrayList<Uri>();
										}
										attachments.add(u);
									}
								}
		            		}
			            }
			        } catch (MmsException e) {
						// The row is abandoned and the loop moves to the next cursor row with no
						// Message added.
						e.printStackTrace();
		                PrintHand.errorReporter.reportException(e);
						// A message that cannot be loaded is skipped.
						continue;
					}
				} else {
					// Rows whose transport is neither sms nor mms add nothing.
					continue;
				}
				// attachments stays null when none were found, which drawMessages checks before
				// drawing images.
				Message message = new Message(1,
						name, address, time, subject, body,
						attachments);
				
				messages.add(message);
			}
			// The conversation cursor is closed before the draft queries run.
			cursorMessages.close();
			
			// Check drafts
			
			String draft = getDraftText(((MessageHeader)parcelables[i]).threadId);
			if(draft != null && draft.length() > 0) {
				messages.add(new Message(
						1,
						getString(R.string.label_draft),
						((MessageHeader)parcelables[i]).address,
						((MessageHeader)parcelables[i]).date,
						null, draft, null));
			} else {
				StringBuilder subjectBuilder = new StringBuilder();
				// findDraftUri appends the decoded draft subject to subjectBuilder, so an empty
				// builder means no subject.
				Uri draftUri = findDraftUri(((MessageHeader)parcelables[i]).threadId, subjectBuilder);
				if(draftUri != null) {
					String draftSubject = null;
					if(subjectBuilder.length() > 0) draftSubject = subjectBuilder.toString(); 
					String draftText = readMmsText(draftUri);
					List<Uri> images = collectMmsAttachments(draftUri);
					messages.add(new Message(
							1,
							getString(R.string.label_draft),
							((MessageHeader)parcelables[i]).address,
							((MessageHeader)parcelables[i]).date,
							draftSubject, draftText, images));
				} 
			}
		}
		// Convert to array
		Message[] result = new Message[messages.size()];
		// Copies the Vector into the array type that setMessages stores.
		for(int i = 0; i < result.length; i++) {
			result[i] = messages.get(i);
		}
		return result;
	}

	/**
	 * Returns the body of the first row of type 3 in the SMS conversation, or null when there is
	 * none or the query returns no cursor.
	 */
	private String getDraftText(long threadId) {
		String draft = null;
		Uri uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
		Cursor c = getContentResolver().query(uri, bodyProjection, "type=3", null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) draft = c.getString(0);
			}
			finally {
				c.close();
			}
		}
		return draft;
	}
	
	/**
	 * Returns the URI of the first MMS draft in the thread, or null when none exists; a thrown
	 * exception is reported and whatever result was already set is returned.
	 */
	private Uri findDraftUri(long threadId, StringBuilder subject) {
		Uri result = null;
		StringBuilder selection = new StringBuilder();
		selection.append("thread_id").append(" = ").append(threadId);
		Cursor cursor = getContentResolver().query(Telephony.Mms.Draft.CONTENT_URI,
				draftProjection, selection.toString(),
				null, null);
		try {
			if(cursor.moveToFirst()) {
				result = ContentUris.withAppendedId(Telephony.Mms.Draft.CONTENT_URI, cursor.getLong(0));
				// The subject is decoded with its stored charset before being appended to the
				// caller's builder.
				String s = decodeCharset(cursor.getString(1), cursor.getInt(2));
				if(s != null) subject.append(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
            PrintHand.errorReporter.reportException(e);
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Only slide 0 is read, unlike buildMessages, which keeps the last matching slide. Returns an
	 * empty string when there are no slides or loading fails.
	 */
	private String readMmsText(Uri draftUri) {
		String result = "";
		try {
			com.android.mms.d.n slideshow = com.android.mms.d.n.a(current, draftUri);
			if(!slideshow.isEmpty()) {
				com.android.mms.d.m slide = slideshow.d(0);
				if(slide != null && slide.c()) {
					if (slide.e().k()) {
						result = getString(R.string.label_drm_protected);
					} else {
						result = slide.e().n();										
					}
				}
			}
		} catch (MmsException e) {
			e.printStackTrace();
            PrintHand.errorReporter.reportException(e);
		}
		return result;
	}
	
	/**
	 * Returns null rather than an empty list when nothing qualifies, matching the null checks in
	 * drawMessages.
	 */
	private List<Uri> collectMmsAttachments(Uri draftUri) {
		Uri attachment = null;
		List<Uri> attachments = null;
		com.android.mms.d.n slideshow;
		try {
			slideshow = com.android.mms.d.n.a(current, draftUri);
			for(int k = 0; k < slideshow.size(); k++) {
            	com.android.mms.d.m slide = slideshow.d(k);
				if(slide != null && slide.d()) {
					com.android.mms.d.f m = slide.f();
					if(!m.k()) {
						attachment = m.c();
						if(attachments == null) {
							attachments = new ArrayList<Uri>();
						}
						attachments.add(attachment);
					}
				}
			}
		} catch (MmsException e) {
			e.printStackTrace();
            PrintHand.errorReporter.reportException(e);
		}
		return attachments;
	}
	
	/**
	 * Empty input gives "", and charset 0 returns the text unchanged. Otherwise each char is taken
	 * as an ISO-8859-1 byte and decoded with the MIME charset, so "Ã©" under UTF-8 becomes "é". An
	 * unsupported charset leaves the text unchanged.
	 */
	private String decodeCharset(String subject, int charset) {
		if (TextUtils.isEmpty(subject)) {
			return "";
		}
		if (charset == 0) {
			return subject;
		}
		try {
			subject = (new String(subject.getBytes("iso-8859-1"), CharacterSets.getMimeName(charset)));
		} catch (UnsupportedEncodingException err) {
			return subject;
		}
		return subject;
	}

	private void updateDashboard() {
		if(dashboardLabels == null) {
			((ImageView)findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_message);
			((ImageView)findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(R.drawable.icon_message);
			int conversationCount = 0;
			for(Object m: messages) {
				// Each type 0 entry is one conversation header, so this counts conversations.
				if(Integer.valueOf(((Message)m).type) == 0) {
					conversationCount++;
				}
			}
			dashboardLabels = new String[] {
				null,
				String.format(getResources().getString(R.string.label_messages), conversationCount)
			};
		}
		// Both the horizontal and the vertical dashboard get the same labels plus the current page
		// count.
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_h),
				dashboardLabels[0], dashboardLabels[1], 
				String.format(getResources().getString(R.string.label_pages), pageCount));
		bindPreview((ViewGroup) findViewById(R.id.preview_dashboard_v),
				dashboardLabels[0], dashboardLabels[1], 
				String.format(getResources().getString(R.string.label_pages), pageCount));
	}

	/**
	 * Called from the loader thread while it holds the inputHeaders lock.
	 */
	private void setMessages(Parcelable[] buildMessages) {
		this.messages = buildMessages;
	}
	
	public void checkSlsLicense() {
		int pgHeightPt;
		int pgWidthPt;
		Rect imageableArea;
        Printer2 printerSelected = PrintHand.printServiceManager.getConnectedPrinter();
        // Points become 254 units per inch. A 612 by 792 page gives 612*254/72 = 2159 and
        // 792*254/72 = 2794.
        pgHeightPt = pageHeight * 254 / 72;
        pgWidthPt = pageWidth * 254 / 72;
        // With no printer the print area stays empty, which disables the scale intersection below.
        imageableArea = new Rect();
        if(printerSelected != null){
            try {
                pgWidthPt = printerSelected.getParameterGroup().getWidth() * 254 / 72;
                pgHeightPt = printerSelected.getParameterGroup().getHeight() * 254 / 72;
                imageableArea = printerSelected.getParameterGroup().getPrintArea();
            } catch (Exception e) {
                CrashReporter.logException(e);
                e.printStackTrace();
            }
        }
		int width = pgWidthPt;
		int height = pgHeightPt;
		
		boolean isLandscape = false;
		for(XOption option : options) {
			if(option.getId().equals("orientation")) {
				int orientation = option.getValue(); 
				// Orientation 2 on a portrait page or 1 on a landscape page swaps the sides. For
				// example, 2159 by 2794 with orientation 2 becomes 2794 by 2159.
				if((width < height && orientation == 2) || (width > height && orientation == 1)) {
					isLandscape = true;					
					int t = height;
					height = width;
					width = t;
				}
			}
		}

		boolean showMargins = false;
		for(XOption option : options) {
			if(option.getId().equals("show_pr_margins")) {
				showMargins = (option.getValue() == 1);
				break;
			}
		}
		int margins = 0;
		float fontScale = 1.0f;
		Rect picRect = new Rect();
		Rect mRect = new Rect();
		if(!isLandscape) {
			mRect.set(
					imageableArea.left * 254 / 72,
					imageableArea.top * 254 / 72,
					imageableArea.right * 254 / 72,
					imageableArea.bottom * 254 / 72);
		} else {
			// In landscape the print area is turned to match the swapped page: its top becomes
			// left, and page height minus its right becomes top.
			mRect.set(
					imageableArea.top * 254 / 72,
					height - imageableArea.right * 254 / 72,
					imageableArea.bottom * 254 / 72,
					height - imageableArea.left * 254 / 72);
		}
		int columns = 1;
		for(XOption option : options) {
			if(option.getId().equals("margins")) {
				// Values 1, 2 and 3 give 63, 84 and 127 units, about a quarter, a third and a half
				// inch at 254 per inch; other values leave 0.
				if(option.getValue() == 1) {
					margins = 63;
				} else if(option.getValue() == 2) {
					margins = 84;
				} else if(option.getValue() == 3) {
					margins = 127;
				}
				// picRect is set only by the margins option, so the scale branch must see it later
				// in the list. onCreate and reloadPreview both place margins before scale.
				picRect.set(
						margins, 
						margins, 
						width - margins, 
						height - margins);
				
			} else if(option.getId().equals("fontSize")) {
				fontScale = fontScales[option.getValue()];
			
			} else if(option.getId().equals("scale")) {
				if(option.getValue() == 1) {
					if(!imageableArea.isEmpty()) {
						// Limits the drawing area to the printer's printable region when the scale
						// option is 1.
						picRect.setIntersect(mRect, picRect);
					}
				}
			
			} else if(option.getId().equals("columns")) {
				// The option value counts from 0, so value 0 means one column.
				columns = option.getValue() + 1;
			}
		}
		
		// The constructor takes height before width.
		layout = new MessagePagePrinter(height, width, columns, picRect, fontScale, mRect, showMargins);
		
		layout.drawMessages(messages);

		// Each picture is one page, so the page count comes from the layout.
		pageCount = layout.getPictures().size();
	}
	
	/**
	 * Lays Message entries out in columns and pages using the PageRenderer drawing helpers.
	 */
	private class MessagePagePrinter extends PageRenderer {

		public MessagePagePrinter(int canvasHeight, int canvasWidth,
				int columnCount, Rect picRect, float fontScale, Rect mRect,
				boolean showMargins) {
			super(canvasHeight, canvasWidth, columnCount, picRect, fontScale,
					mRect, showMargins);
		}

		public void drawMessages(Parcelable[] messages) {
			reset();
			renderedBitmaps = null;
			for(int i = 0; i < messages.length; i++) {
				// Every entry begins with a startColumn call, including one that is retried after
				// i--.
				startColumn();
				Message message = (Message) messages[i];
				if(Integer.valueOf(message.type).intValue() == 0) {
					// Conversation header
					
					Paint textPaint = PrintPreviewActivity.createPaint();
					textPaint.setStyle(Paint.Style.FILL);
					String title = "";
					if(message.name.equals(message.address)) {
						title = message.name;
					} else {
						title = message.name + ": " + message.address;
					}
					// Title height is measured at text size 70.
					int headerHeight = measureLines(title, 70, true, 0, 20);
					
					// When checkSpace returns true for the header plus 30 padding and 45 for one
					// message line, i-- makes the loop retry this header, starting again with
					// startColumn.
					if(checkSpace(10, headerHeight + 30 + 45)) {
						i--;
					} else {
						// Draw conversation header
						fillRect(0xFFd8d8d8, 0, 0, (int)(columnWidth), (int)((headerHeight + 30) * scale));
						textPaint.setColor(Color.BLACK);
						textPaint.setAntiAlias(true);
						textPaint.setSubpixelText(true);
						drawText(title, 70, true, 0, 20, 70, (headerHeight + 30), textPaint);
					}
				} else {
					
					if (message.attachments != null) {
						// Images
						int topGap = (int)(10 * scale);
						int gap = (int)(5 * scale);
						canvas.translate(0, topGap);
						yOffset += topGap;
						
						// Draw images
						
						Paint paint = PrintPreviewActivity.createPaint();
						int rowW = 0;
						int rowH = 0;
						for (int j = 0; j < message.attachments.size(); j++) {
							// t is the image height in canvas pixels (600 units scaled, capped at
							// the page height), and th is the same height in unscaled units for
							// checkSpace. At scale 0.5 with a 250 px page, t is 300, then capped
							// to 250, and th becomes 500.
							int t = (int)(600 * scale);
							int th = 600;
							if(t > pageRect.height()) {
								t = pageRect.height();
								th = (int) (t / scale);
							}
							Bitmap image = AppState.getBitmapLoader().loadBitmap(message.attachments.get(j), PrintPreviewActivity.current,
									new int[2], 10, t);
							if (image != null) {
								if(renderedBitmaps == null) {
									renderedBitmaps = new ArrayList<Bitmap>();
								}
								// Decoded images stay referenced until the next layout or onDestroy.
								renderedBitmaps.add(image);
								// Width keeps the aspect ratio; an 800 by 600 image at t 300 gives
								// w 400. A width wider than the column is cut to columnWidth - 1
								// and t is recomputed.
								int w = image.getWidth() * t / image.getHeight();
								if(w > columnWidth) {
									w = (int) (columnWidth - 1);
									t = image.getHeight() * w / image.getWidth();
									th = (int) (t / scale);
								}
								if(checkSpace(0, th)) {
									startColumn();
								}
								// Images run left to right, gap apart. When the next one
								// would not fit, the canvas drops by the tallest image in the row
								// plus the gap.
								boolean fits = rowW + w < columnWidth;
								if (!fits) {
									canvas.translate(-rowW, rowH + gap);
									yOffset += rowH + gap;
									rowW = 0;
									// Before a new row, room for the image height plus 5 is
									// checked.
									if(checkSpace(0, th + 5)) {
										startColumn();
									}
									rowH = t;
								}
								// rowH tracks the tallest image in the row so the next row clears
								// it.
								if(rowH < t) rowH = t;
								canvas.drawBitmap(image, new Rect(0, 0,
										image.getWidth(), image.getHeight()),
										new Rect(0, 0, w, t), paint);

								canvas.translate(w, 0);
								canvas.translate(gap, 0);
								rowW += w + gap;
							}
							// After the last attachment the canvas returns to the left edge and
							// drops by the row height, without the gap.
							if(j == message.attachments.size() - 1) {
								//Drop canvas to new line
								canvas.translate(-rowW, rowH);
								yOffset += rowH;
							}
						}
					}
					
					// Header
					
					String header = message.name + ": ";
					// The trailing space separates the body from what follows; a non-empty subject
					// is put in front in angle brackets.
					String body = message.body + " ";
					String subject = message.subject;
					if(subject != null && subject.length() > 0) {
						body = "<" + subject + "> " + body;
					}
					
					Paint textPaint = PrintPreviewActivity.createPaint();
					textPaint.setStyle(Paint.Style.FILL);
					textPaint.setTextSize(45);
					
					// Total height is the header plus body at size 45, plus the time line at size
					// 30 when present.
					int textHeight = measureLines(header + body, 45, true, 0, 20);
					if(message.time != null) {
						textHeight += measureLines(message.time, 30, false, 0, 10);
					}
					// When the full height fails checkSpace but header plus body alone pass, a new
					// column is started; when both fail, drawing goes on in place.
					if(checkSpace(0, textHeight)) {
						// Try to start from new column
						if(!checkSpace(0, measureLines(header + body, 45, true, 0, 20))) {
							startColumn();
						}
					}

					// The summed glyph widths of "name: " at size 45 set the indent for the body's
					// first line.
					float headerWidth = 0;
					float[] widths = new float[header.length()];
					textPaint.getTextWidths(header, 0, header.length(), widths);
					for(int j = 0; j < widths.length; j++) {
						headerWidth += widths[j];
					}
					
					// Header
					drawText(header, 45, true, 0, 20, 45, 55, textPaint);

					// Moves canvas and yOffset back up one 55-unit line, so the body starts on the
					// header's line, headerWidth*scale to the right.
					canvas.translate(0, -55 * scale);
					yOffset += -55 * scale;
					
					// Message body
					drawText(body, 45, false, headerWidth * scale, 20, 45, 55, textPaint);
					
					// Date
					textPaint.setColor(0xFF808080);
					
					if(message.time != null) {
						drawText(message.time, 30, false, 0, 10, 30, 40, textPaint);
					}
				}
    		}
			// Closes the last page after every entry has been drawn.
			this.endPage();
		}
	}
}
