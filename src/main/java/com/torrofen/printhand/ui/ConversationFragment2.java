/*
 * Shows one mail message as HTML in a WebView and lets the user open its attachments or print the
 * page as rendered. onActivityCreated starts a background thread that opens the folder named in
 * the arguments, fetches the message and builds a page with buildConversationHtml, which loadHtml
 * then posts to the WebView on the UI thread. Attachment links in that page point below the cache
 * directory. The WebViewClient intercepts them, copies the part into that file on another thread
 * and starts a preview activity chosen by content type. The print button zooms the view fully out,
 * captures a Picture for ActivityPreviewWebPages, and onResume zooms back in by the counted steps.
 */
package com.torrofen.printhand.ui;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.BinaryTempFileBody;
import com.torrofen.printhand.mail.Body;
import com.torrofen.printhand.mail.EmailAddress;
import com.torrofen.printhand.mail.Entity;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MailFlag;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.util.MessageUtils;
import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.services.PrintServiceDefaults;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ConversationFragment2 extends Fragment {

    /**
     * Host activity, assigned in both onCreateView and onActivityCreated; the background threads
     * use it for progress dialogs and runOnUiThread.
     */
    HostActivity activity;

    private View rootView;
    private WebView webView;
    /**
     * Thread currently loading the message or an attachment; each thread clears the field when it
     * ends, and a new attachment click overwrites it.
     */
    private Thread loadingThread;
    private Account account;
    /**
     * Set by the message loading thread, then read by buildConversationHtml and by the attachment
     * thread, which indexes its attachment list.
     */
    private MailMessage message;
    /**
     * Prefix that decides which clicked links are attachments; buildConversationHtml builds
     * attachment URIs from the same prefix so that they match here.
     */
    private String baseUrl;
    // number of zoom-out steps taken before printing, undone when the fragment comes back
    private int zoomLevel = 0;

    /**
     * Shared static formatter with US month names, giving text such as "Mar 5, 2021 3:07 PM" in
     * form; SimpleDateFormat is not thread-safe, so callers format inside a synchronized block on
     * it.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", new DateFormatSymbols(Locale.US));

    /**
     * Stores only title, from and date. The fragment also reads "folder", "mess_uid", "account"
     * and "type" from the same arguments bundle, so the caller has to add them before the fragment
     * is attached.
     */
    public static ConversationFragment2 newInstance(String title, String from, String date) {
        ConversationFragment2 fragment = new ConversationFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("from", from);
        bundle.putString("date", date);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseUrl = "file://" + PrintHand.getCacheDirectory(true);
        // The view is built only when there is a container; otherwise null is returned and webView
        // stays unset, which loadHtml and the print button rely on.
        if (container != null) {
            rootView = inflater.inflate(R.layout.fragment_email_conversation, null);
            rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activity = ((HostActivity)getActivity());
            webView = (WebView)rootView.findViewById(R.id.web_view);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                    try {
                        // links below the cache directory are attachments of this message
                        if (url.startsWith(baseUrl)) {
                            Uri uri = Uri.parse(url);
                            // att_id is an index into MessageUtils.getAttachments(message), in the
                            // order buildConversationHtml numbered the links; a missing or
                            // non-numeric value throws and falls to the outer catch, which logs
                            // it.
                            final int attachmentIndex = Integer.parseInt(uri.getQueryParameter("att_id"));
                            final String contentType = uri.getQueryParameter("content_type");
                            // A missing or bad size becomes 0 through parseSize, which turns off
                            // percent progress but not the download.
                            final int size = parseSize(uri.getQueryParameter("size"));
                            // The file path is the URL before the query; a URL without '?' makes
                            // indexOf return -1, so substring throws and the outer catch handles
                            // it.
                            final Uri fileUri = Uri.parse(url.substring(0,url.indexOf("?")));
                            activity.showProgress(getResources().getString(R.string.label_loading));
                            loadingThread = new Thread() {

                                @Override
                                public void run() {
                                    Folder folder = null;
                                    try {
                                        MailStore store = account.getStore();
                                        // Runs off the UI thread because fetching goes over the
                                        // mail store; the folder is opened read-only and closed in
                                        // the finally block.
                                        folder = store.getFolder(getArguments().getString("folder"));
                                        folder.open(Folder.FolderMode.READ_ONLY);
                                        List<Entity> attachments = MessageUtils.getAttachments(message);
                                        Entity attachment = attachments.get(attachmentIndex);
                                        // Loads the part's body from the server before its stream
                                        // is copied below.
                                        folder.fetchPart(message, attachment, null);
                                        File target = new File(fileUri.getPath());
                                        // Compares canonical paths, so a name that resolves
                                        // outside the cache directory, for example through "..",
                                        // raises an IOException and nothing is written.
                                        if (!isInCacheDirectory(target)) {
                                            throw new IOException("Attachment path outside of cache directory");
                                        }
                                        FileOutputStream out = new FileOutputStream(target);
                                        InputStream in = null;
                                        try {
                                        in = attachments.get(attachmentIndex).getBody().getInputStream();
                                        byte[] buffer = new byte[4096];
                                        int len;
                                        int total = 0;
                                        int prevPercent = 0;
                                        while ((len = in.read(buffer)) != -1) {
                                            out.write(buffer, 0, len);
                                            total += len;
                                            if (size > 0) {
                                                // Computed in long because total*100 overflows int
                                                // once total passes about 21 MB; with size 10000,
                                                // reads of 4096 bytes give 40 then 81 then 100, and
                                                // a UI update is posted only when the value changes.
                                                final int percent = (int) ((long) total * 100 / size);
                                                if (percent != prevPercent) {
                                                    activity.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            activity.showProgressPercent(percent);
                                                        }
                                                    });
                                                    prevPercent = percent;
                                                }
                                            }
                                        }
                                        } finally {
                                            // out is closed first, and the nested finally still
                                            // closes in if that close throws.
                                            try {
                                                out.close();
                                            } finally {
                                                if (in != null) {
                                                    in.close();
                                                }
                                            }
                                        }

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        if (contentType.startsWith("image/")) {
                                            intent.setClass(activity, ActivityPreviewImages.class);
                                        } else if (contentType.startsWith("text/html")) {
                                            intent.setClass(activity, ActivityDetails.class);
                                        } else {
                                            if (PrintServiceDefaults.isNativePdfRender() && fileUri.toString().toLowerCase().endsWith(".pdf")) {
                                                intent.setClass(activity, ActivityPreviewFilesPDF.class);
                                            } else {
                                                intent.setClass(activity, ActivityPreviewFiles.class);
                                            }
                                        }
                                        intent.setDataAndType(fileUri, contentType);
                                        // The read-permission flag lets the chosen activity open
                                        // the copied file through the intent's data URI.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        // Failures are only printed; the folder is still closed,
                                        // and the lines after the try still clear the thread and
                                        // dismiss the dialogs.
                                        e.printStackTrace();
                                    } finally {
                                        if (folder != null) {
                                            folder.close();
                                        }
                                    }
                                    loadingThread = null;
                                    activity.dismissDialogs();
                                }
                            };
                            loadingThread.start();
                        } else {
                            // Links outside the cache directory open in whatever activity handles
                            // a browsable VIEW intent.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.logException(e);
                    }
                    return true;
                }
            });

            rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // zoomOut returns false once no further step is possible; each successful step
                    // is counted so the zoom can be undone later.
                    while (webView.zoomOut()) {
                        zoomLevel++;
                    }

                    // Captured at minimum zoom so the picture holds the whole page width.
                    Picture picture = webView.capturePicture();
                    final String path = webView.getUrl();
                    // An empty capture means the page did not render: the zoom is undone at once
                    // and an error is shown instead of the preview.
                    if (picture == null || picture.getWidth() == 0 || picture.getHeight() == 0) {
                        while (zoomLevel > 0 && webView.zoomIn()) {
                            zoomLevel--;
                        }
                        activity.showErrorById(R.string.error_cant_load_webpage);
                        return;
                    }
                    try {
                        // The picture is passed through a static setter, while the extras carry
                        // only the page URL and the header texts from the arguments.
                        ActivityPreviewWebPages.setPreviewPicture(picture);
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ActivityPreviewWebPages.class);
                        intent.putExtra("path", path);
                        intent.putExtra("title", getArguments().getString("title"));
                        intent.putExtra("from", getArguments().getString("from"));
                        intent.putExtra("date", getArguments().getString("date"));
                        intent.putExtra("type", getArguments().getString("type"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            webView.setHorizontalScrollBarEnabled(true);
            // JavaScript is required because attachment links navigate through an onclick handler
            // and the page loads script.js from the assets.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setSupportMultipleWindows(false);
            // Zoom support is what the print button's zoomOut loop and onResume's zoomIn loop step
            // through.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(true);
            // Placeholder page shown until the loading thread posts the real HTML through
            // loadHtml.
            webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.label_loading) + "</b></body></html>", "text/html", "UTF-8", null);
        }
        return container != null ? rootView : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HostActivity)getActivity();
        Bundle args = getArguments();
        final String folderName = args.getString("folder");
        final String messageUid = args.getString("mess_uid");
        account = (Account)args.getParcelable("account");
        // Dismissed in the loading thread's finally block, whether loading succeeds or fails.
        activity.showProgress(getString(R.string.label_loading));

        loadingThread = new Thread() {

            @Override
            public void run() {
                Folder folder = null;
                try {
                    MailStore store = account.getStore();
                    folder = store.getFolder(folderName);
                    // Opened read-write here, unlike the read-only open used for attachment
                    // downloads.
                    folder.open(Folder.FolderMode.READ_WRITE);
                    message = folder.getMessage(messageUid);

                    FetchProfile fetchProfile = new FetchProfile();
                    // Flags are requested only where the folder supports them; the star icon in
                    // the header reads the FLAGGED flag.
                    if (folder.supportsFlags()) {
                        fetchProfile.add(FetchProfile.FetchItem.FLAGS);
                    }

                    // A POP3 store gets the whole body in one fetch; other stores get the
                    // structure and the readable body parts, with larger parts fetched below.
                    boolean isPop3 = store instanceof Pop3Store;

                    if (isPop3) {
                        fetchProfile.add(FetchProfile.FetchItem.BODY);
                    } else {
                        fetchProfile.add(FetchProfile.FetchItem.BODY_SANE);
                        fetchProfile.add(FetchProfile.FetchItem.STRUCTURE);
                    }

                    folder.fetch(new MailMessage[] {
                            message
                    }, fetchProfile, null);

                    if (!isPop3) {
                        // For non-POP3 stores, inline images and any attachment with a Content-ID
                        // are fetched so their bodies exist as local files whose paths
                        // buildConversationHtml substitutes for cid: references. If the first
                        // fetch left no body, the full BODY is fetched instead.
                        if (message.getBody() != null) {
                            List<Entity> inlineImages = MessageUtils.getInlineImages(message);
                            for (Entity image : inlineImages) {
                                folder.fetchPart(message, image, null);
                            }
                            List<Entity> attachments = MessageUtils.getAttachments(message);
                            for (Entity attachment : attachments) {
                                if (attachment.getContentId() != null) {
                                    folder.fetchPart(message, attachment, null);
                                }
                            }
                        } else {
                            fetchProfile.clear();
                            fetchProfile.add(FetchProfile.FetchItem.BODY);
                            folder.fetch(new MailMessage[] {
                                    message
                            }, fetchProfile, null);
                        }
                    }

                    // The HTML is built on this background thread; only the WebView load is posted
                    // to the UI thread.
                    loadHtml(buildConversationHtml(message));

                } catch (final Exception e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                    // getResources needs the fragment attached, so the error page is built only if
                    // it still is.
                    if (isAdded()) {
                        loadHtml("<html><body><b>" + getResources().getString(R.string.error_loading_conversation)+ " " + e.getMessage() + "</b></body></html>");
                    }
                } finally {
                    activity.dismissDialogs();
                    if (folder != null) {
                        folder.close();
                    }
                    loadingThread = null;
                }
            }
        };
        loadingThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Undoes the zoom-out steps counted by the print button; if zoomIn refuses a step, the
        // loop stops and the remaining count is kept for the next resume.
        while (zoomLevel > 0) {
            if (webView.zoomIn()) {
                zoomLevel--;
            } else {
                break;
            }
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links. The trailing separator keeps a sibling
     * such as "/data/cache2/x" from matching the base "/data/cache/", and "/data/cache/../x"
     * resolves to "/data/x", so it is rejected.
     */
    private static boolean isInCacheDirectory(File file) throws IOException {
        String base = new File(String.valueOf(PrintHand.getCacheDirectory(true))).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns 0 for null, empty or non-numeric text, since Integer.parseInt throws
     * NumberFormatException in each of these cases.
     */
    private int parseSize(String s) {
        int size = 0;
        try {
            size = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return size;
    }

    /**
     * WebView calls must run on the UI thread, so both the loading thread and its error path go
     * through this method.
     */
    private void loadHtml(final String html) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL("http:\\", html, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Builds a header with the subject, star, sender, paperclip and date, then the To, Cc and Bcc
     * rows, the display body and a list of attachment links. Finally cid: references are rewritten
     * to local file URLs. A MessagingException gives a short error page instead.
     */
    private String buildConversationHtml(MailMessage message) {
        String html = "";
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head>"
                    + "<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">"
                    + "<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">"
                    + "<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>"
                    + "</head><body>");
            sb.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
            // Subject, addresses and attachment names are HTML-encoded, while the body text from
            // getDisplayBody is inserted as returned.
            sb.append(TextUtils.htmlEncode(String.valueOf(message.getSubject())));
            sb.append("</div>");

            sb.append("<table id=\"mp_" + message.getUid() + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">"
                    + "<tr><td class=\"headerDiv\">");

            sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\">"
                    + "<tr>");

            // Chooses star_on.png or star_off.png from the FLAGGED flag.
            sb.append("<td>").append("<img src=\"file:///android_asset/star_"
                    + (message.isSet(MailFlag.FLAGGED) ? "on" : "off")
                    + ".png\">").append("</td>");

            sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");

            sb.append(TextUtils.htmlEncode(EmailAddress.join(message.getFrom())));

            sb.append("</td>");

            List<Entity> attachments = MessageUtils.getAttachments(message);
            if (attachments.size() > 0) {
                sb.append("<td>").append("<img src=\"file:///android_asset/paperclip.png\">").append("</td>");
            }


            sb.append("<td nowrap=\"nowrap\">");
            Date messageDate = message.getSentDate();
            if (messageDate != null) {
                // Locks the shared static formatter, as explained at its declaration.
                synchronized (dateFormat) {
                    sb.append(dateFormat.format(messageDate));
                }
            }
            sb.append("</td>");
            sb.append("</tr></table>");

            sb.append("<table id=\"" + message.getUid() + "_hl2\" border=\"0\" cellpadding=\"0\" width=\"100%\">");

            // Each recipient row is written only when its encoded address list is non-empty.
            String to = TextUtils.htmlEncode(EmailAddress.join(message.getRecipients(MailMessage.RecipientType.TO)));
            if (to != null && to.length() > 0) {
                sb.append("<tr>");
                sb.append("<td width=\"30px\" align=\"right\">To:</td>");
                sb.append("<td>&nbsp;");
                sb.append(to);
                sb.append("</td>");
                sb.append("</tr>");
            }

            String cc = TextUtils.htmlEncode(EmailAddress.encodeList(message.getRecipients(MailMessage.RecipientType.CC)));
            if (cc != null && cc.length() > 0) {
                sb.append("<tr>");
                sb.append("<td width=\"30px\" align=\"right\">Cc:</td>");
                sb.append("<td>&nbsp;");
                sb.append(cc);
                sb.append("</td>");
                sb.append("</tr>");
            }

            String bcc = TextUtils.htmlEncode(EmailAddress.encodeList(message.getRecipients(MailMessage.RecipientType.BCC)));
            if (bcc != null && bcc.length() > 0) {
                sb.append("<tr>");
                sb.append("<td width=\"30px\" align=\"right\">Bcc:</td>");
                sb.append("<td>&nbsp;");
                sb.append(bcc);
                sb.append("</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");


            sb.append("</td><tr><td class=\"bodyCell\">");
            sb.append("<div id=\"" + message.getUid() + "_msg\" class=\"bodyDiv\">");
            sb.append(MessageUtils.getDisplayBody(activity, message).text);

            // content id -> local file url of inline parts
            Hashtable<String, String> imgMap = new Hashtable<String, String>();

            if (attachments.size() > 0) {
                sb.append("<hr>");
                for (int i = 0; i < attachments.size(); i++) {
                    Entity attachment = attachments.get(i);
                    // The display name comes from the Content-Type name parameter, then the
                    // disposition filename, then is decoded; failing both, it is "noname" plus an
                    // extension from the MIME type, for example "noname.pdf" when the lookup gives
                    // "pdf".
                    String contentType = MessageUtils.unfoldAndDecode(attachment.getContentType());
                    String disposition = MessageUtils.unfoldAndDecode(attachment.getDisposition());
                    String attName = MessageUtils.getHeaderParameter(contentType, "name");
                    if (attName == null) {
                        attName = MessageUtils.getHeaderParameter(disposition, "filename");
                    }
                    if (attName != null) {
                        attName = MessageUtils.decodeFileName(attName, this.message);
                    }
                    if (attName == null) {
                        String ext = MessageUtils.getExtensionByMimeType(contentType);
                        attName = "noname" + (ext != null ? "." + ext : "");
                    }
                    String mimeType = MessageUtils.resolveMimeType(attachment.getMimeType(), attName);
                    // Backslashes become slashes and only the last segment is kept, so
                    // "a/b\\c.txt" gives "c.txt"; an empty name, "." or ".." becomes "noname",
                    // keeping the file directly in the cache directory.
                    String localName = new File(attName.replace('\\', '/')).getName();
                    if (localName.length() == 0 || localName.equals("..") || localName.equals(".")) {
                        localName = "noname";
                    }
                    // att_id is the loop index i, which shouldOverrideUrlLoading uses to find the
                    // same part again; size comes from the part and drives the progress percent.
                    Uri uri = Uri.parse(baseUrl + "/" + Uri.encode(localName) + "?msg_id=" + Uri.encode(message.getUid()) + "&att_id=" + Integer.toString(i) + "&content_type=" + Uri.encode(mimeType) + "&size=" + attachment.getSize());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    // only link attachments that one of this app's own activities can open
                    boolean isResolved = false;
                    for (int j = 0; j < activities.size(); j++) {
                        ResolveInfo resolveInfo = activities.get(j);
                        if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName.startsWith(activity.getPackageName())) {
                            isResolved = true;
                            break;
                        }
                    }

                    sb.append("<div class=\"attachmentDiv\">");

                    sb.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");

                    sb.append("&nbsp;&nbsp;&nbsp;");

                    if (isResolved) {
                        // Navigation through an onclick assignment to location reaches
                        // shouldOverrideUrlLoading; single quotes become %27 so they cannot end
                        // the JavaScript string literal.
                        sb.append("<a onclick=\"location='" + uri.toString().replace("'", "%27") + "'\">");
                    }

                    // Parts with a Content-ID and a body are mapped to the file path of their
                    // temporary body, which the body's fetch during loading provided.
                    String cid = attachment.getContentId();
                    if (cid != null) {
                        Body body = attachment.getBody();
                        if (body != null) {
                            String imgPath = "file://" + ((BinaryTempFileBody)body).getPath();
                            if (imgPath != null) {
                                imgMap.put(cid, imgPath);
                            }
                        }
                    }

                    sb.append("<b>" + TextUtils.htmlEncode(attName) + "</b>");

                    if (isResolved) {
                        sb.append("</a>");
                    }

                    sb.append("</div>");

                }
            }
            sb.append("</div>");

            sb.append("</td></tr></table>");


            sb.append("</body></html>");
            html = sb.toString();

            // Every "cid:<id>" in the page is replaced by its local file URL; Pattern.quote keeps
            // the id from being read as a regular expression.
            if (imgMap.size() > 0 && html.indexOf("cid:") > 0) {
                Enumeration<String> contentIds = imgMap.keys();
                while (contentIds.hasMoreElements()) {
                    String cid = contentIds.nextElement();
                    html = html.replaceAll(Pattern.quote("cid:" + cid), imgMap.get(cid));
                }
            }

        } catch (MessagingException e) {
            e.printStackTrace();
            // The error page replaces whatever HTML had been built so far.
            html = "<html><body><b>" + getResources().getString(R.string.error_loading_conversation) + " " + e.getMessage() + "</b></body></html>";
        }
        return html;
    }
}
