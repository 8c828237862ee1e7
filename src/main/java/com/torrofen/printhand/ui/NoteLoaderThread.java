/*
 * Fetches one note on a background thread, turns its markup into HTML the browse activity can
 * show, and starts that activity with the result. Checkboxes become bundled images. Each attached
 * resource is fetched by its hash and written to the cache directory, and its tag is rewritten to
 * point at the cached file; non-image attachments get an icon and their file name. Failures set
 * the fragment's error fields, and NoteUiUpdater is posted afterwards to close the progress dialog
 * and report them.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.XFile;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NoteLoaderThread extends FileListFragment.CancellableThread {

	final FileListFragment fragment;
	final XFile file;
	
	NoteLoaderThread(FileListFragment fragment, XFile file) {
		fragment.super();
		this.fragment = fragment;
		this.file = file;
	}

	@Override
	public void run() {
		try {
			String authToken = fragment.getEvernoteSession().d();

			com.evernote.edam.notestore.NoteStore.Client noteStore = fragment.getEvernoteSession().c().createNoteStoreClient().getClient();

			// The note is fetched with its content but without resource data; that data is fetched
			// for each resource below.
			com.evernote.edam.type.Note note = noteStore.getNote(authToken, file.url, true, false, false, false);

			if (note == null) {
				fragment.hasError = true;
				new Exception("data == null").printStackTrace();
				fragment.errorResId = R.string.error_evernote;

			} else {
				com.torrofen.printhand.AppState.collectGarbage();

				File cacheDirectory = com.torrofen.printhand.PrintHand.getCacheDirectory(true);
				// checkboxes of the note are shown as images
				String html = note.getContent().replaceAll("<en-todo checked=\"true\"></en-todo>",
						"<img valign=\"middle\" src=\"file:///android_asset/editor_check_on.png\"></img>")
						.replaceAll("<en-todo></en-todo>",
						"<img valign=\"middle\" src=\"file:///android_asset/editor_check_off.png\"></img>");

				if (note.isSetResources()) {
					// Renaming en-media to img makes each attachment an img tag whose hash
					// attribute is matched below.
					html = html.replaceAll("en-media", "img");
					Iterator<com.evernote.edam.type.Resource> it = note.getResourcesIterator();

					while (it.hasNext()) {
						try {
							com.torrofen.printhand.AppState.collectGarbage();

							com.evernote.edam.type.Resource resource = it.next();
							byte[] bodyHash = resource.getData().getBodyHash();
							// The full resource, with its body data, is fetched by the hash the
							// note content refers to.
							com.evernote.edam.type.Resource fullResource = noteStore.getResourceByHash(authToken, file.url, bodyHash,
									true, false, false);

							// the resource is cached under the hex form of its hash
							StringBuffer hexHash = new StringBuffer();

							// Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF
							// give "0a" and "ff", the form used in the hash attribute.
							for (int i = 0; i < bodyHash.length; i++) {
								String hash = Integer.toHexString(0xFF & bodyHash[i]);

								while (hash.length() < 2) {
									hash = "0" + hash;
								}

								hexHash.append(hash);
							}

							File cacheFile = new File(cacheDirectory, hexHash.toString());

							BufferedOutputStream bos = null;

							try {
								byte[] body = fullResource.getData().getBody();

								// A failed write is only logged, and the tag is still rewritten to
								// the cache path.
								FileOutputStream fos = new FileOutputStream(cacheFile);
								bos = new BufferedOutputStream(fos);
								bos.write(body);

							} catch (IOException e) {
								e.printStackTrace();

							} finally {
								if (bos != null) {
									try {
										try {
											bos.flush();
										} finally {
											bos.close();
										}

									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							// The hex string holds only digits and letters, so it needs no regex
							// escaping.
							Pattern pattern = Pattern.compile("hash=\"" + hexHash + "\"");
							Matcher matcher = pattern.matcher(html);

							if (matcher.find()) {
								if (fullResource.isSetMime()) {
									String mime = fullResource.getMime();
									// The click target is the cache path, with the file name and
									// MIME type added as query parameters.
									Uri uri = Uri.parse(cacheFile.getAbsolutePath() + "?file_name="
											+ Uri.encode(fullResource.getAttributes().getFileName()) + "&content_type=" + mime);

									if (mime.contains("image")) {
										// quoteReplacement keeps any $ or backslash in the encoded
										// click target literal.
										html = matcher.replaceAll(Matcher.quoteReplacement("onclick=\"location='"
												+ scriptStringAttribute(uri.toString()) + "'\"")
												+ " src=\"file://"
												+ cacheFile.getAbsolutePath()
												+ "\"");

									} else {
										// matchStart is taken before replacing. Replacement only
										// changes text from that point on, so the next '>' after
										// it still closes the rewritten tag.
										int matchStart = matcher.start();

										html = matcher.replaceAll("valign=\"middle\" src=\"file:///android_asset/evernote_attachment.png\"");

										boolean canOpen = false;

										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType(mime);

										PackageManager packageManager = fragment.host.getPackageManager();
										List<ResolveInfo> resolved = packageManager.queryIntentActivities(intent,
												PackageManager.MATCH_DEFAULT_ONLY);


										// the attachment is made a link only if this app can handle its type
										for (int i = 0; i < resolved.size(); i++) {
											ResolveInfo resolveInfo = resolved.get(i);

											if (resolveInfo.activityInfo != null) {
												if (resolveInfo.activityInfo.packageName.startsWith(
														fragment.host.getPackageName())) {
													canOpen = true;
													break;
												}
											}
										}

										// Text goes after the tag, and also after a closing </img>
										// if one directly follows.
										int insert = html.indexOf(">", matchStart) + 1;

										if (html.startsWith("</img>", insert)) {
											insert += "</img>".length();
										}

										StringBuilder content = new StringBuilder(html);

										StringBuilder link = new StringBuilder();

										// The link, the bold name and the closing tag are inserted
										// in order, each advancing insert by its length so the
										// next lands after it.
										if (canOpen) {
											link.append("<a onclick=\"location='" + scriptStringAttribute(uri.toString()) + "'\">");
											content.insert(insert, link.toString());
											insert += link.length();
										}

										link = new StringBuilder();

										link.append("<b>").append(TextUtils.htmlEncode(String.valueOf(fullResource.getAttributes().getFileName()))).append("</b>");

										content.insert(insert, link.toString());
										insert += link.length();

										if (canOpen) {
											link = new StringBuilder();
											link.append("</a>");
											content.insert(insert, link.toString());
										}

										html = content.toString();
									}
								}
							}

						} catch (OutOfMemoryError e) {
							// A resource too large for memory is skipped, and the remaining
							// resources are still processed.
							e.printStackTrace();
						}
					}
				}

                // The finished HTML and the note title go to the browse activity as extras.
                Intent activityEvernoteBrowse = new Intent();
                activityEvernoteBrowse.putExtra("evernote_name", file.title);
                activityEvernoteBrowse.putExtra("evernote_content", html);
                activityEvernoteBrowse.putExtra("type", "evernote");
                activityEvernoteBrowse.setClass(fragment.host, ActivityEvernoteBrowse.class);

                fragment.startActivity(activityEvernoteBrowse);
			}

		} catch (OutOfMemoryError e) {
			// Errors map to messages: out of memory, transport failure (network), and any other
			// exception (a generic Evernote error).
			fragment.hasError = true;
			fragment.errorResId = R.string.error_out_of_memory_page_size_too_large;
			e.printStackTrace();

		} catch (TTransportException e) {
			fragment.hasError = true;
			fragment.errorResId = R.string.error_network;
			e.printStackTrace();

		} catch (Exception e) {
			fragment.hasError = true;
			fragment.errorResId = R.string.error_evernote;
			e.printStackTrace();
		}

		// Posted after success or any caught failure, so the progress dialog is closed either way.
		fragment.host.runOnUiThread(new NoteUiUpdater(this));
	}

	/**
	 * Escapes for a single-quoted script string, then HTML-encodes for a double-quoted attribute.
	 * Backslashes go first so the ones added before quotes are not doubled; a'b becomes a\'b, then
	 * a\&#39;b.
	 */
	private static String scriptStringAttribute(String value) {
		String script = value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		return TextUtils.htmlEncode(script);
	}
}
