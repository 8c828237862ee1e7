/*
 * Shows one Gmail conversation as a generated HTML page in a WebView and lets the user open
 * attachments or print what is shown. onCreateView sets up the WebView, the link handling and the
 * print button, and records the attachment base URL; onActivityCreated, which runs after it,
 * starts a background thread that loads the thread's messages with up to three attempts, builds
 * the HTML, and posts it to the WebView. Clicking an attachment link starts another retrying
 * thread that downloads the file and opens a preview activity chosen by its type. Printing zooms
 * the page fully out, captures it as a Picture and passes it to ActivityPreviewWebPages.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.util.DeviceUtils;
import com.dynamixsofthui.printhandhui.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment {
	
	/**
	 * Month abbreviation, day, year and 12-hour time with AM/PM, always in US English.
	 * SimpleDateFormat is not thread-safe and this instance is static, so appendMessage formats
	 * inside a block synchronized on it.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
	
	public static GmailThreadsFragment authHost;
	
	String threadId;
	
	private String type;
	
	private String title;
	
	private String[] labels;
	
	/**
	 * Filled by the loader thread; array positions are the message indexes used in the HTML
	 * element ids and in attachment link URLs.
	 */
	Gmail.MessageInfo[] messages;
	
	private WebView webView;
	
	/**
	 * Holds whichever background thread started last, the thread load or an attachment download;
	 * each thread sets it to null when it finishes.
	 */
	private Thread loaderThread;
	
	/**
	 * Number of zoom-out steps taken for printing, so the same number of zoom-in steps can restore
	 * the user's zoom.
	 */
	private int zoomCount = 0;
	
	private Gmail gmail = Gmail.getInstance();
	
	HostActivity activity;
	
	/**
	 * Only title, from and date are stored here; the print button forwards these three to the
	 * preview. The type, thread_id and labels keys read in onActivityCreated must be put into the
	 * same arguments bundle by the caller.
	 */
	public static ConversationFragment newInstance(String title, String from, String date) {
		
		ConversationFragment fragment = new ConversationFragment();
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("from", from);
		bundle.putString("date", date);
		
		fragment.setArguments(bundle);
		
	    return fragment;        
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = null;
		
		// Set before any HTML is built, because appendMessage prefixes every attachment link with
		// it and the link handler matches clicks against it.
		attachmentBaseUrl = "file://" + PrintHand.getCacheDirectory(true);
		
		// With no container no view is built; the method returns null and the WebView is not set
		// up.
		if(container != null) {
			
			view = inflater.inflate(R.layout.fragment_email_conversation, container, false);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			activity = (HostActivity)getActivity();
			
			webView = (WebView)view.findViewById(R.id.web_view);
	        webView.setWebChromeClient(new WebChromeClient());
	        webView.setWebViewClient(new WebViewClient() {
	            
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                // Every link click passes through here and returns true, so the WebView itself
	                // never navigates; only links under the cache-directory base URL are treated
	                // as attachments.
	                if (url.startsWith(attachmentBaseUrl)) {
	                	
	                    // On platforms before Froyo, attachments are not downloaded and an error
	                    // is shown instead.
	                    if(!DeviceUtils.isFroyoOrLater()){
	                    	
	                    	activity.showErrorById(R.string.error_gmail_attachment_android_2_1);
	                    	
	                    } else {
	                    
	                    	// Attachment links end with "<messageIndex>-<attachmentIndex>"
			                String[] tokens = url.split("/");
			        		// For example, a link ending in "/2-0" leaves "2-0", which splits into
			        		// message 2 and attachment 0 of that message.
			        		String onlyMessageIndexes = tokens[tokens.length-1];
			        		tokens = onlyMessageIndexes.split("\\-");
			        		final Gmail.Attachment attachment = messages[Integer.parseInt(tokens[0])].attachments.get(Integer.parseInt(tokens[1]));
			        		
							activity.showProgress(getResources().getString(R.string.label_loading));
	             			loaderThread = new Thread() {
	                			
	                			@Override
	                			public void run() {
	                				
			        				boolean loaded = false;
			        				
			        				// Up to three attempts. An auth failure renews the token
			        				// through GmailFragmentHolder and retries; if that holder
			        				// gives a NullPointerException the loop stops. Any other Gmail
			        				// failure waits one second before the next attempt.
			        				for(int i=0; i<3; i++) {
			        					
			        					try {
	    			        				
			        						gmail.downloadAttachment(attachment, new Gmail.ProgressListener() {
				    							
				    							@Override
				    							public void onProgress(final int percents) {
				    								
				    								// View updates must run on the main thread, so each
				    								// progress value is posted there.
				    								activity.runOnUiThread(new Runnable() {
				    									
				    									@Override
				    									public void run() {
				    										
				    										activity.showProgressPercent(percents);
				    										
				    									}
				    								});
				    								
				    							}
				    						});
	    			    					
	    									final Intent intent = new Intent(Intent.ACTION_VIEW);
	    									// The first matching rule picks the viewer: image
	    									// types, then HTML, then a ".pdf" name
	    									// (case-insensitive, for example "Report.PDF") when
	    									// native PDF rendering is enabled, and otherwise the
	    									// generic file preview.
	    									if(attachment.mimeType.startsWith("image/")) {
	    										intent.setClass(activity, ActivityPreviewImages.class);
	    									} else if(attachment.mimeType.startsWith("text/html")) {
	    										intent.setClass(activity, ActivityDetails.class);
	    									} else if(PrintServiceDefaults.isNativePdfRender()&&attachment.filename.toLowerCase().endsWith(".pdf")) {
	    										intent.setClass(activity, ActivityPreviewFilesPDF.class);
	    									} else {
	    										intent.setClass(activity, ActivityPreviewFiles.class);
	    									}
	    									intent.setData(Uri.parse("file://" + gmail.getAttachmentPath(attachment)));
	    									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	
	    									startActivity(intent);
	
	    									loaded = true;
	    									break;
	    									
			        					} catch(Gmail.GmailAuthException e) {
			        						
			        						try {
				        						
			        							GmailFragmentHolder.fragment.renewToken();
			        							
			        						} catch (NullPointerException e1) {
												e1.printStackTrace();
												break;
											}
			        						
			        					} catch (Gmail.GmailException e) {
			        						
											e.printStackTrace();
				        					try {

				        					    Thread.sleep(1000);
				        					    
				        					} catch (InterruptedException e1) {
				        					    e1.printStackTrace();
				        					}
										}

			        				}
			        				
			        				// The progress dialog is dismissed whether or not the download
			        				// succeeded; the error message follows only after three failed
			        				// attempts or a failed token renewal.
			        				activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											
											activity.dismissDialogs();
											
										}
									});

			        				if(!loaded) {
			        					
			        					activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												
							                	activity.showErrorById(R.string.error_gmail);
												
											}
										});

			        				}
	        				
			        				loaderThread = null;
	                			}
	             			};
	             			loaderThread.start();
	             		
	                    }
	                    
	                } else {
	                	
	                    // Links that are not attachments go to any external activity that handles
	                    // browsable links. If none exists, the exception is printed and the click
	                    // does nothing.
	                    Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                    intent.setData(Uri.parse(url));
	                    try {
	                    	startActivity(intent);
	                    } catch (ActivityNotFoundException e) {
	                    	e.printStackTrace();
	                    }
	                    
	                }
	                return true;
	            }
	        });
			view.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
			        // zoomOut returns false once no further zoom-out is possible, so this loop
			        // zooms fully out and counts every step.
			        while(webView.zoomOut()) {
			        	zoomCount++;
			        }
			        			    	
	            	// Captures the whole page content at the zoomed-out scale.
	            	Picture picture = webView.capturePicture();
					
	            	String url = webView.getUrl();
	            	
	            	// An empty or missing capture means the page has not rendered. Zoom is
	            	// restored at once, because onResume will not run on this path.
	            	if(picture==null || picture.getWidth() == 0 || picture.getHeight() == 0) {
				        while(zoomCount>0&&webView.zoomIn()) {
				        	zoomCount--;
				        }
						activity.showErrorById(R.string.error_cant_load_webpage);
	            		
	            	} else {
	            		
						try {
	    		        	// The Picture goes through a static setter rather than an Intent
	    		        	// extra; the page URL, the title, from and date arguments, and the
	    		        	// type go as extras.
	    		        	ActivityPreviewWebPages.setPreviewPicture(picture);
	    		        	
	    		        	Intent intent = new Intent();
				    		intent.setClass(getActivity(), ActivityPreviewWebPages.class);
				    		intent.putExtra("path", url);
				    		intent.putExtra("title", getArguments().getString("title"));
				    		intent.putExtra("from", getArguments().getString("from"));
				    		intent.putExtra("date", getArguments().getString("date"));
				    		intent.putExtra("type", type);
	    		        	startActivity(intent);
	    		        	
						} catch (Exception e) {
							e.printStackTrace();
						}
	            	}
	            	
				}
			});
	        webView.setHorizontalScrollBarEnabled(true);
	        
	        // The generated page calls uncollapse and toggleHeader from script.js, which needs
	        // JavaScript.
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setAllowFileAccess(false);
	        
	        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	        webView.getSettings().setBlockNetworkImage(false);
	        webView.getSettings().setLoadsImagesAutomatically(true);
	        webView.getSettings().setSupportMultipleWindows(false);
	        webView.getSettings().setBuiltInZoomControls(true);
	        webView.getSettings().setSupportZoom(true);
	        webView.getSettings().setLoadWithOverviewMode(false);
	        webView.getSettings().setUseWideViewPort(true);
						
	        // A placeholder page that the loader thread replaces with the conversation.
	        webView.loadDataWithBaseURL(null, "<html><body><b>"+getResources().getString(R.string.label_loading)+"</b></body></html>","text/html", "UTF-8", null);
	        
		}
		
		return view;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The activity reference is taken again here, because onCreateView skips setting it when
		// there is no container.
		activity = (HostActivity)getActivity();
		
		Bundle bundle = getArguments();
		
		type = bundle.getString("type");
		threadId = bundle.getString("thread_id");
		labels = bundle.getStringArray("labels");
		title = bundle.getString("title");
		
		loaderThread = new Thread() {
			
			@Override
			public void run() {
				
				boolean loaded = false;
				
				// Same retry scheme as the attachment download. If no attempt succeeds, the host
				// activity is finished with RESULT_CANCELED instead of showing an error.
				for(int i=0; i<3; i++) {
					
					try {
						
						// The field must be assigned before buildConversationHtml, which reads it.
						// The HTML is built on this thread, and only the WebView load is posted to
						// the main thread.
						ConversationFragment.this.messages = gmail.loadThread(threadId);
						final String html = buildConversationHtml();
						
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								// The asset base URL lets the page's stylesheet, script and images
								// resolve from the app's assets.
								webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
								
							}
						});

						loaded = true;
						break;
						
					} catch(Gmail.GmailAuthException e) {
						
						try {
							
							GmailFragmentHolder.fragment.renewToken();
							
						} catch (NullPointerException e1) {
							e1.printStackTrace();
							break;
						}
					} catch (Gmail.GmailException e) {
						
						e.printStackTrace();
    					try {

    					    Thread.sleep(1000);
    					} catch (InterruptedException e1) {
    					    e1.printStackTrace();
    					}
					}

				}
				
				if(!loaded) {
					
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();
					
				}
				
				loaderThread = null;
			}
		};
		
		loaderThread.start();
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
        // Undoes the print zoom-out when the user returns from the print preview, stopping early
        // if the WebView cannot zoom in further.
        while(zoomCount>0&&webView.zoomIn()) {
        	zoomCount--;
        }
	
	}

    /**
     * Writes the header with the encoded title and labels once, before the first message. Read
     * messages are emitted hidden, and the run of them is summarised in one clickable bar placed
     * just before the next unread or last message. The last message is always shown expanded, even
     * when read. The labels array must be non-null, because it is iterated without a check.
     */
    private String buildConversationHtml() {
    	
		StringBuilder builder = new StringBuilder();
		builder.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\"><link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">");
		builder.append("<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script></head><body>");
		
		int lastMessageIndex = messages.length-1;
		int consecutiveReadCount = 0;
		
		for(int i=0; i<=lastMessageIndex; i++) {
			
			if(i==0) {
				
				builder.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
				if(title!=null) {
					builder.append(TextUtils.htmlEncode(title));
				}
				builder.append("<br><div id=\"labels\">");
				for (String label : labels) {
					
					builder.append("<span class=\"labelsDiv\">");
					builder.append(TextUtils.htmlEncode(label));
					builder.append("</span>&nbsp;");
					
				}
				builder.append("</div></div>");
				
			}

			// Example with read, read, unread, read: messages 0 and 1 are written hidden and the
			// count reaches 2. At message 2 a bar "_collapsed0" is written, calling uncollapse for
			// messages 0 to 1 with class size2 and the text "2 read messages", and then message 2
			// is shown. Message 3 is last and the count is 0, so it is shown with no bar.
			if(messages[i].unread || i==lastMessageIndex) {
				
				if(consecutiveReadCount>0) {
					int firstMessageIndex = i-consecutiveReadCount;
					int lastReadMessageIndex = i-1;
					String collapsedDivId = "_collapsed"+firstMessageIndex;
					builder.append("<div id=\"").append(collapsedDivId);
					builder.append("\"><a onClick=\"uncollapse('").append(collapsedDivId).append("', ").append(firstMessageIndex).append(", ").append(lastReadMessageIndex).append(")\">");
					builder.append("<div class=\"superCollapsedDiv size");
					// The CSS size class is 1 or 2 for those counts and "n" for three or more.
					builder.append(consecutiveReadCount==1?"1":(consecutiveReadCount==2?"2":"n"));
					builder.append("\"><div class=\"superCollapsedLabel\">");
					builder.append(consecutiveReadCount);
					builder.append(" read message").append(consecutiveReadCount>1?"s":"");
					builder.append("</div></div></a></div>");
				}
				
				appendMessage(builder, i, false);
				consecutiveReadCount = 0;
				
			} else {

				appendMessage(builder, i, true);
				consecutiveReadCount++;
			}
		}

		builder.append("</body></html>");
		return builder.toString();
    
    }
    
    /**
     * Emits one message as a table with id mp_<index>. Its recipient rows, snippet and body use
     * ids of the form mes_<index>_suffix, and the sender link passes mes_<index> to toggleHeader.
     * For a hidden message the table, recipients and body start hidden while the snippet is
     * visible. For a shown message the snippet alone starts hidden.
     */
    private void appendMessage(StringBuilder builder, int index, boolean isHidden) {

    	Gmail.MessageInfo message = messages[index];
    	
		builder.append("<table id=\"mp_").append(index).append("\" border=\"0\" ").append(isHidden?"style=\"display:none\" ":"").append("cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");
		builder.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
		builder.append("<td><img src=\"file:///android_asset/star_").append(message.starred?"on":"off").append(".png\"></td>");
		builder.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
		builder.append("<a onclick=\"toggleHeader('mes_").append(index).append("')\">");
		if(message.from!=null) {
			builder.append(TextUtils.htmlEncode(message.from));
		}
		builder.append("</a></td>");
		
		int attachmentCount = message.attachments.size();
		
		if(attachmentCount>0) {
			
			builder.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
			
		}
		
		builder.append("<td nowrap=\"nowrap\">");
		Date messageDate = message.date;
		synchronized (dateFormat) {
			builder.append(dateFormat.format(messageDate));
		}
		builder.append("</td>");
		builder.append("</tr></table>");
		builder.append("<table id=\"mes_").append(index).append("_hl2\" ").append(isHidden?"style=\"display:none\" ":"").append("border=\"0\" cellpadding=\"0\" width=\"100%\">");
		for(int j=0; j<message.to.length; j++) {
			
			builder.append("<tr>");
			// Only the first row of each recipient group carries the To, Cc or Bcc label; later
			// rows leave that cell blank.
			builder.append("<td width=\"30px\" align=\"right\">").append(j==0?"To:":" ").append("</td>");
			builder.append("<td>&nbsp;");
			builder.append(TextUtils.htmlEncode(message.to[j]));
			builder.append("</td>");
			builder.append("</tr>");
		}
		for(int j=0; j<message.cc.length; j++) {
			
			builder.append("<tr>");
			builder.append("<td width=\"30px\" align=\"right\">").append(j==0?"Cc:":" ").append("</td>");
			builder.append("<td>&nbsp;");
			builder.append(TextUtils.htmlEncode(message.cc[j]));
			builder.append("</td>");
			builder.append("</tr>");
		}
		for(int j=0; j<message.bcc.length; j++) {
			
			builder.append("<tr>");
			builder.append("<td width=\"30px\" align=\"right\">").append(j==0?"Bcc:":" ").append("</td>");
			builder.append("<td>&nbsp;");
			builder.append(TextUtils.htmlEncode(message.bcc[j]));
			builder.append("</td>");
			builder.append("</tr>");
		}
		
		builder.append("</table>");
		
		builder.append("<div id=\"mes_").append(index).append("_snp\" class=\"snpDiv\"").append(isHidden?"":" style=\"display:none\"").append(">");
		if(message.snippet!=null) {
			builder.append(TextUtils.htmlEncode(message.snippet));
		}
		builder.append("</div>");
		
		builder.append("</td><tr><td class=\"bodyCell\">");
		builder.append("<div id=\"mes_").append(index).append("_msg\" ").append(isHidden?"style=\"display:none\" ":"").append("class=\"bodyDiv\">");
		
		// Header fields are HTML-encoded, but the body is appended as it is, so its own markup
		// renders.
		builder.append(message.body);
		
		if(attachmentCount>0) {

			builder.append("<hr>");
			for(int j=0; j<message.attachments.size(); j++) {

				Gmail.Attachment attachment = message.attachments.get(j);
				// Builds the same "<messageIndex>-<attachmentIndex>" ending that
				// shouldOverrideUrlLoading parses, so the click maps back to this exact
				// attachment.
				Uri attachUri = Uri.parse(attachmentBaseUrl + "/" + index + "-" + j); 
	        	Intent viewIntent = new Intent(Intent.ACTION_VIEW);
	        	viewIntent.setDataAndType(attachUri, attachment.mimeType);
	        	List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
				// Only link attachments that one of this app's own activities can open
				boolean isResolved = false;
	        	for(int k=0; k<activities.size(); k++) {
					
					ResolveInfo resolveInfo = activities.get(k);
					// The match is a prefix test on package names, so any package whose name
					// starts with this app's package also counts.
					if(resolveInfo.activityInfo!=null&&resolveInfo.activityInfo.packageName.startsWith(activity.getPackageName())) {
						isResolved = true;
						break;
					}
				}
	        	
				builder.append("<div class=\"attachmentDiv\">");
				builder.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
				builder.append("&nbsp;&nbsp;&nbsp;");
				// Attachments no matching activity can open are listed as plain bold names with no
				// link.
				if(isResolved) {
					// Setting location from the click triggers shouldOverrideUrlLoading, which
					// starts the download.
					builder.append("<a onclick=\"location='").append(attachUri).append("'\">");
				}
				// String.valueOf turns a null filename into the text "null" instead of throwing.
				builder.append("<b>").append(TextUtils.htmlEncode(String.valueOf(attachment.filename))).append("</b>");
				if(isResolved) {
					builder.append("</a>");
				}
				builder.append("</div>");
			}
		}
		builder.append("</div>");
		builder.append("</td></tr></table>");

    }

    /**
     * Assigned in onCreateView and read both by the link handler and by appendMessage on the
     * loader thread.
     */
    private String attachmentBaseUrl;
    
}
