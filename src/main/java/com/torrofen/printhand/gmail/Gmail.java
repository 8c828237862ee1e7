/*
 * Talks to the Gmail REST API to list labels, page through thread ids, build per-thread summaries
 * and full messages, and save attachments into the app cache. One shared instance holds the bearer
 * token, the label filter, the paging cursor and a cached user address, so callers set the token
 * first, then the labels, then page with loadThreadIds. Simple GETs go through sendRequest, which
 * returns the status code with the body or reason phrase. getThreadSummaries sends one multipart
 * batch POST instead. loadThread walks each message's MIME tree with parseMessagePart. HTTP 401
 * becomes GmailAuthException and every other failure becomes GmailException.
 */
package com.torrofen.printhand.gmail;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.util.Pair;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.Base64DecoderException;
import com.torrofen.printhand.util.Base64Utils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.security.Request;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gmail {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same token,
     * paging cursor and label filter.
     */
    private static Gmail instance = new Gmail();

    public static Gmail getInstance() {
        return instance;
    }

    /**
     * Sent as "Bearer" on every request; nothing here refreshes it, so a 401 surfaces as
     * GmailAuthException for the caller to handle.
     */
    private String accessToken;

    /**
     * Cursor for the next loadThreadIds call: null means start from the first page; the API's
     * nextPageToken advances it.
     */
    private String pageToken;
    /**
     * Filled lazily by getThreadSummaries so From headers matching the user's own address can be
     * shown with the label_me string.
     */
    private String userAddress;
    private String[] labelIds;
    /**
     * True while more thread pages may exist. setLabelIds sets it, and loadThreadIds clears it
     * when a reply has no nextPageToken. After that, loadThreadIds returns an empty array without
     * a request.
     */
    public boolean threadsPending;

    private Gmail() {
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Returns label id to name for every label in one GET. Any status other than 200 becomes an
     * exception, and a 401 gets the auth subtype.
     */
    public Map<String, String> getLabels() throws GmailException {

        Map<String, String> labels;
        labels = new HashMap<String, String>();

        Pair<Integer, String> httpResponse;
        try {
            // The fields parameter trims each label to id and name; "%2C" is the encoded comma
            // between them.
            String url = "https://www.googleapis.com/gmail/v1/users/me/labels?fields=labels(id%2Cname)";
            httpResponse = sendRequest(url);
        } catch (IOException e) {
            throw new GmailException(e);
        }

        int responseCode = httpResponse.first;
        String httpResponseString = httpResponse.second;

        if (responseCode == 200) {
            try {
                JSONObject json = new JSONObject(httpResponseString);
                JSONArray jsonLabels = json.getJSONArray("labels");

                for (int i = 0; i < jsonLabels.length(); i++) {
                    JSONObject label = jsonLabels.getJSONObject(i);
                    String labelId = label.getString("id");
                    String labelName = label.getString("name");

                    // The CHAT label is left out of the map; every other id is kept, and a later
                    // duplicate id would overwrite the earlier name.
                    if (! "CHAT".equals(labelId))
                        labels.put(labelId, labelName);
                }

                return labels;

            } catch (JSONException e) {
                throw new GmailException(e);
            }

        } else if (responseCode == 401) {
            throw new GmailAuthException("HTTP error " + responseCode + " " + httpResponseString);
        } else {
            throw new GmailException("HTTP error " + responseCode + " " + httpResponseString);
        }

    }

    /**
     * Changing the filter restarts paging: the cursor is dropped and threadsPending is raised, so
     * the next loadThreadIds call fetches the first page.
     */
    public void setLabelIds(String[] labelIds) {
        pageToken = null;
        this.labelIds = labelIds;
        threadsPending = true;
    }

    /**
     * Returns up to max thread ids for the current label filter and advances the shared cursor, so
     * repeated calls walk the pages in order. Once the last page has been read, further calls
     * return an empty array until setLabelIds is called again.
     */
    public String[] loadThreadIds(int max) throws GmailException {

        String[] result = null;
        if (threadsPending) {
            Pair<Integer, String> httpResponse;
            String nextPage;
            JSONObject json;
            JSONArray threads = null;


            // Only nextPageToken and each thread's id are requested, which is all this method
            // reads.
            String url = "https://www.googleapis.com/gmail/v1/users/me/threads?fields=nextPageToken%2Cthreads%2Fid";

            if (pageToken != null) {
                url += "&pageToken=" + pageToken;
            }

            // labelIds must already be set by setLabelIds; each id is added as its own labelIds
            // parameter. For example, two labels give "&labelIds=A&labelIds=B".
            for (String labelId : labelIds) {
                url += "&labelIds=" + labelId;
            }

            url += "&maxResults=" + max;

            try {
                httpResponse = sendRequest(url);
            } catch (IOException e) {
                throw new GmailException(e);
            }

            int responseCode = httpResponse.first;
            String httpResponseString = httpResponse.second;

            // A 200 reply with no "threads" array still yields an empty array, not an exception.
            if (responseCode == 200) {
                try {
                    json = new JSONObject(httpResponseString);
                } catch (JSONException e) {
                    throw new GmailException(e);
                }

                try {

                    // A missing nextPageToken throws JSONException, and the catch below uses that
                    // to mark the last page.
                    nextPage = json.getString("nextPageToken");
                    pageToken = nextPage;
                } catch (JSONException e) {
                    // no further pages
                    pageToken = null;
                    threadsPending = false;
                }

                try {
                    threads = json.getJSONArray("threads");
                } catch (JSONException e) {
                    // no threads in this page
                }

                // Preset to empty so a page without threads returns zero ids instead of null.
                result = new String[0];

                if (threads != null) {

                    try {
                        result = new String[threads.length()];

                        for (int i = 0; i < threads.length(); i++) {

                            JSONObject thread = threads.getJSONObject(i);
                            String threadId = thread.getString("id");
                            result[i] = threadId;

                        }
                    } catch (JSONException e) {
                        throw new GmailException(e);
                    }

                }

            } else if (responseCode == 401) {
                throw new GmailAuthException("HTTP error " + responseCode + " " + httpResponseString);
            } else {
                throw new GmailException("HTTP error " + responseCode + " " + httpResponseString);
            }

        } else {
            // Nothing more to fetch: no request is made.
            result = new String[0];
        }

        return result;

    }

    /**
     * Builds one summary per thread id with a single batch POST rather than one GET per thread.
     * The method does not declare GmailException, yet it still throws it through sneakyThrow, so
     * callers must catch it even though the compiler does not require it.
     */
    public ThreadSummary[] getThreadSummaries(String[] threadIds) {

        // GmailException is passed on without being declared
        try {

            // The address is fetched only once and then reused across calls, which costs one extra
            // request on the first summary load.
            if (userAddress == null) {
                userAddress = fetchUserAddress();
            }

            ThreadSummary[] result = null;

            // The Request is set up by hand here rather than through sendRequest, because this
            // call is a POST with a multipart body and needs its own Content-Type.
            Request request = Request.create(null);
            request.setTimeout(15000);
            request.addHeader("Accept-Encoding", "gzip");
            request.setUserAgent(PrintHand.getUserAgent() + " (gzip)");
            // Fixed boundary for the request body; the reply uses its own boundary, read later
            // from the response Content-Type.
            String boundary = "U920kaaslKHkjsad3";
            request.addHeader("Content-Type", "multipart/mixed; boundary=" + boundary);
            request.addHeader("Authorization", "Bearer " + accessToken);

            // one batch request with a GET part per thread
            StringBuilder content = new StringBuilder();
            // Every part starts with the boundary line, and the closing delimiter ends the body.
            for (String threadId : threadIds) {

                // Each part opens with "--" plus the boundary, followed by headers, a blank line
                // and the inner HTTP request line.
                content.append("--" + boundary + "\r\n");
                content.append("Content-Type: application/http\r\n");
                // The Content-ID gives each part a label built from its thread id.
                content.append("Content-ID: thread" + threadId + "\r\n");
                content.append("\r\n");
                // format=metadata with only the From, Content-Type, Date and Subject headers keeps
                // each thread reply small; fields limits messages to labelIds and payload headers.
                content.append("GET /gmail/v1/users/me/threads/" + threadId + "?metadataHeaders=From&metadataHeaders=Content-Type&metadataHeaders=Date&metadataHeaders=Subject&format=metadata&fields=messages(labelIds%2Cpayload%2Fheaders)" + "\r\n");
                content.append("\r\n");
            }
            // The closing delimiter adds "--" after the boundary. Without it the body would have
            // no end marker.
            content.append("--" + boundary + "--\r\n");

            request.setRequestBytes(content.toString().getBytes());

            try {
                request.post(server("https://www.googleapis.com/batch"));
            } catch (Exception e) {
                throw new GmailException(e);
            }
            request.logResponse();
            int responseCode;
            responseCode = request.getResponseCode();

            String httpResponseString;
            if (responseCode == 200) {
                InputStream is;
                try {
                    is = new GZIPInputStream(request.getResponseStream());
                } catch (Exception e) {
                    throw new GmailException(e);
                }
                // readLine drops line breaks, so the whole batch reply becomes one line. That is
                // harmless, because only the boundary and the JSON braces are looked for later.
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    // A read error is only printed; whatever was read so far is parsed as the
                    // reply.
                    while ((line = in.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                httpResponseString = stringBuilder.toString();

            } else {
                // On a non-200 status the reason phrase takes the place of the body, for the
                // exception message.
                httpResponseString = request.getReasonPhrase();
            }

            // The content type is read before disconnect, because its boundary= value is needed to
            // split the reply.
            String contentType = request.getContentType();

            request.disconnect();

            if (responseCode == 200) {

                // Splitting on "--" plus the reply boundary gives a preamble first and the
                // trailing "--" piece last, with one piece per part in between. For example, 3
                // threads give 5 pieces and keep pieces 1 to 3.
                String[] responses = httpResponseString.split("--" + contentType.split("boundary=")[1]);
                if (responses.length >= 2) {
                    // Two pieces means the reply held no parts, which leaves an empty result
                    // array.
                    String[] httpResponses = new String[responses.length - 2];

                    // The text from the first '{' to the last '}' in each piece is taken as that
                    // part's JSON body, dropping its HTTP status line and headers.
                    for (int i = 1; i < responses.length - 1; i++) {
                        // keep only the JSON body of each part
                        responses[i] = responses[i].substring(responses[i].indexOf('{'), responses[i].lastIndexOf('}') + 1);
                        httpResponses[i-1] = responses[i];
                    }

                    // All summaries are created first, so the fill loop can address them by
                    // position.
                    result = new ThreadSummary[httpResponses.length];

                    for (int i = 0; i < result.length; i++) {
                        result[i] = new ThreadSummary();
                    }

                    for (int i = 0; i < httpResponses.length; i++) {

                        JSONObject json;
                        ThreadSummary summary = result[i];
                        try {
                            // Reply part i is paired with threadIds[i] by position, so this relies
                            // on the batch reply keeping the request order.
                            summary.id = threadIds[i];

                            json = new JSONObject(httpResponses[i]);
                            JSONArray messages = json.getJSONArray("messages");

                            // messageCount is the number of messages the API returned for the
                            // thread; the senders text shows it when above one.
                            summary.messageCount = messages.length();
                            summary.starred = false;
                            summary.unread = false;

                            List<String> displayNames = new ArrayList<String>();
                            List<String> labelIds = new ArrayList<String>();

                            for (int j = 0; j < summary.messageCount; j++) {
                                JSONObject message = messages.getJSONObject(j);

                                // Labels are read only until both STARRED and UNREAD have been
                                // seen. After that, later messages' labels are skipped, so
                                // labelIds holds the distinct labels seen up to then, in
                                // first-seen order.
                                if (!summary.starred || !summary.unread) {
                                    JSONArray labelS = message.getJSONArray("labelIds");
                                    for (int l = 0; l < labelS.length(); l++) {
                                        String labelId = labelS.getString(l);
                                        if (! labelIds.contains(labelId)) {
                                            labelIds.add(labelId);
                                        }
                                        if (labelId.equals("STARRED")) summary.starred = true;
                                        if (labelId.equals("UNREAD")) summary.unread = true;
                                    }
                                }

                                JSONObject messagePayload = message.getJSONObject("payload");
                                JSONArray headers = messagePayload.getJSONArray("headers");

                                for (int j2 = 0; j2 < headers.length(); j2++) {
                                    JSONObject headerItem = headers.getJSONObject(j2);
                                    String key = headerItem.getString("name");
                                    String value = headerItem.getString("value");

                                    // Subject comes from the first message and Date from the last
                                    // one. From and Content-Type are taken from every message.
                                    if (j == 0 && "Subject".equalsIgnoreCase(key)) {
                                        summary.subject = value;
                                    } else if (j == summary.messageCount - 1 && "Date".equalsIgnoreCase(key)) {
                                        try {
                                            summary.date = DateUtils.parseDate(value);
                                        } catch (DateParseException e) {
                                            summary.date = new Date(0);
                                            e.printStackTrace();
                                        }
                                    } else if ("From".equalsIgnoreCase(key)) {

                                        // "Name <address>" gives the name and the address
                                        int nameEnd = value.indexOf(" <");
                                        int addressEnd;
                                        String displayName = "";
                                        // Only "name <address>" with a '>' after the " <" is
                                        // split. For example, "Al <x>" gives nameEnd 2 and
                                        // addressEnd 5, so the name is "Al" and the address is
                                        // "x". Any other form is used whole as the address.
                                        if (nameEnd != -1) {
                                            addressEnd = value.indexOf(">");
                                            if (addressEnd != -1 && addressEnd > nameEnd + 1) {
                                                displayName = value.substring(0, nameEnd);
                                                value = value.substring(nameEnd + 2, addressEnd);
                                            }
                                        }

                                        // The user's own address shows as the label_me resource
                                        // string. A bare address with no name shows as the address
                                        // itself.
                                        if (value.equals(userAddress)) {
                                            displayName = PrintHand.getContext().getResources().getString(R.string.label_me);
                                        } else if (displayName.equals("")) {
                                            displayName = value;
                                        }

                                        // Each display name appears once, in order of first
                                        // appearance across the thread.
                                        if (! displayNames.contains(displayName)) {
                                            displayNames.add(displayName);
                                        }
                                    } else if ("Content-Type".equalsIgnoreCase(key) && value.contains("multipart/mixed")) {

                                        // A multipart/mixed Content-Type on any message marks the
                                        // whole thread as having attachments.
                                        summary.hasAttachments = true;
                                    }
                                }

                            }

                            // Names are joined with ", " and followed by a space and the count
                            // when there is more than one message. For example, names "Ann" and
                            // "Bo" over 3 messages give "Ann, Bo (3)", while one message from Ann
                            // gives "Ann " with a trailing space.
                            StringBuilder displayName = new StringBuilder();
                            if (displayNames.size() != 0) {
                                displayName.append(displayNames.get(0));
                                for (int j = 1; j < displayNames.size(); j++) {
                                    displayName.append(", " + displayNames.get(j));
                                }
                                displayName.append(" ");
                            }
                            if (summary.messageCount > 1) {
                                displayName.append("(" + summary.messageCount + ")");
                            }
                            summary.senders = displayName.toString();

                            // The labels become an array sized to the distinct ids collected
                            // above.
                            summary.labelIds = labelIds.toArray(new String[labelIds.size()]);

                        } catch (JSONException e) {
                            throw new GmailException(e);
                        }

                    }



                } else {
                    // Fewer than two pieces means the reply boundary was not found in the body.
                    throw new GmailException("httpResponses.length < 2");
                }

            } else if (responseCode == 401) {
                throw new GmailAuthException("HTTP error " + responseCode + " " + httpResponseString);
            } else {
                throw new GmailException("HTTP error " + responseCode + " " + httpResponseString);
            }

            return result;

        } catch (GmailException e) {
            // The checked GmailException leaves the method unwrapped, though the signature does
            // not declare it.
            throw sneakyThrow(e);
        }

    }

    /**
     * Fetches every message of one thread in full and builds a MessageInfo for each. It sets
     * flags, snippet, headers, body parts and attachments, and downloads inline images that the
     * body refers to. It declares GmailException and also rethrows it through sneakyThrow, which
     * has the same effect.
     */
    public MessageInfo[] loadThread(String threadId) throws GmailException {

        // GmailException is passed on to the caller
        try {

            MessageInfo[] result = null;

            Pair<Integer, String> httpResponse;
            try {
                // format=full returns the whole MIME tree with base64url bodies; fields keeps id,
                // labelIds, payload and snippet.
                String url = "https://www.googleapis.com/gmail/v1/users/me/threads/" + threadId + "?fields=messages(id%2ClabelIds%2Cpayload%2Csnippet)&format=full";
                httpResponse = sendRequest(url);
            } catch (IOException e) {
                throw new GmailException(e);
            }

            int responseCode = httpResponse.first;
            String httpResponseString = httpResponse.second;

            if (responseCode == 200) {

                try {

                    JSONObject json = new JSONObject(httpResponseString);
                    JSONArray messages = json.getJSONArray("messages");

                    // One entry per message, in the order the API returns them.
                    result = new MessageInfo[messages.length()];

                    for (int i = 0; i < messages.length(); i++) {

                        result[i] = new MessageInfo();

                        JSONObject message = messages.getJSONObject(i);
                        String id = message.getString("id");
                        result[i].id = id;

                        JSONArray labelIds = message.getJSONArray("labelIds");
                        result[i].starred = false;
                        result[i].unread = false;
                        for (int j = 0; j < labelIds.length(); j++) {
                            String labelId = labelIds.getString(j);
                            if ("STARRED".equals(labelId)) {
                                result[i].starred = true;
                            }
                            if ("UNREAD".equals(labelId)) {
                                result[i].unread = true;
                            }
                        }

                        String snippet = message.getString("snippet");
                        // Html.fromHtml turns the snippet's HTML entities and markup into plain
                        // text.
                        result[i].snippet = Html.fromHtml(snippet).toString();

                        JSONObject payload = message.getJSONObject("payload");
                        JSONArray messageHeaders = payload.getJSONArray("headers");

                        // to, cc and bcc start as empty arrays, so a message without those headers
                        // never leaves them null.
                        result[i].to = new String[] {};
                        result[i].cc = new String[] {};
                        result[i].bcc = new String[] {};
                        for (int j = 0; j < messageHeaders.length(); j++) {

                            JSONObject messageHeader = messageHeaders.getJSONObject(j);

                            String name = messageHeader.getString("name");

                            if ("Date".equalsIgnoreCase(name)) {
                                String value = messageHeader.getString("value");
                                try {
                                    result[i].date = DateUtils.parseDate(value);
                                } catch (DateParseException e) {
                                    result[i].date = new Date(0);
                                    e.printStackTrace();
                                }
                            }
                            if ("From".equalsIgnoreCase(name)) {
                                String value = messageHeader.getString("value");
                                result[i].from = value;
                            }
                            if ("To".equalsIgnoreCase(name)) {
                                String value = messageHeader.getString("value");
                                // Addresses are split on ", " exactly. A comma inside a quoted
                                // display name would also split there.
                                result[i].to = value.split(", ");
                            }
                            if ("Cc".equalsIgnoreCase(name)) {
                                String value = messageHeader.getString("value");
                                result[i].cc = value.split(", ");
                            }
                            if ("Bcc".equalsIgnoreCase(name)) {
                                String value = messageHeader.getString("value");
                                result[i].bcc = value.split(", ");
                            }

                        }

                        try {
                            // A message without a parts array, such as a single-part body, throws
                            // here. The catch just logs it and goes on to the top-level body
                            // below.
                            JSONArray parts = payload.getJSONArray("parts");

                            for (int j = 0; j < parts.length(); j++) {

                                JSONObject part = parts.getJSONObject(j);

                                parseMessagePart(result[i], part);

                            }

                        } catch (JSONException e) {
                            // Not an error: single-part messages have no parts array.
                            Log.d("gmail", "no parts");
                        }

                        // The top-level body is handled too. When parts exist it usually holds no
                        // data, and the missing "data" key lands in the catch below.
                        try {
                            String mimeType = payload.getString("mimeType");
                            JSONObject bodyJSON = payload.getJSONObject("body");
                            // Bodies are base64url text. Base64Utils decodes them, and the bytes
                            // become a String in the platform default charset.
                            if (mimeType.equals("text/html")) {
                                byte[] charData = Base64Utils.decode(bodyJSON.getString("data").getBytes());
                                String part = new String(charData);
                                result[i].htmlParts.add(part);
                            } else if (mimeType.equals("text/plain")) {
                                byte[] charData = Base64Utils.decode(bodyJSON.getString("data").getBytes());
                                String part = new String(charData);
                                // Plain text gets its line breaks turned into "<br />" so it can
                                // be shown the same way as the HTML parts.
                                result[i].plainParts.add(part.replaceAll("(\r\n|\n)", "<br />"));
                            } else {
                                int size = bodyJSON.getInt("size");
                                if (size != 0) {
                                    Log.d("gmail", "body: " + mimeType + " size: " + size);
                                }
                            }

                        } catch (JSONException e) {
                            Log.d("gmail", "no body");
                        }

                        // HTML wins over plain text, and only the first part of the chosen kind
                        // becomes the body. A message with neither gets an empty body, never null.
                        if (result[i].htmlParts.size() != 0) {
                            result[i].body = result[i].htmlParts.get(0);
                        } else if (result[i].plainParts.size() != 0) {
                            result[i].body = result[i].plainParts.get(0);
                        } else {
                            result[i].body = "";
                        }

                        // inline images: download them and point the body at the local files
                        if (DeviceUtils.isFroyoOrLater()) {
                            // Only attachments whose "cid:" reference appears in the body are
                            // downloaded. This happens during loadThread with no progress
                            // listener, so it blocks until each file is saved.
                            for (Attachment attachment : result[i].attachments) {

                                // contentId is already stripped of its angle brackets by
                                // parseMessagePart, so this matches the "cid:" form used in HTML.
                                String contentId = "cid:" + attachment.contentId;
                                if (result[i].body.contains(contentId)) {
                                    downloadAttachment(attachment, null);
                                    // replaceAll reads its first argument as a regex, so special
                                    // characters in the content id are treated as regex syntax.
                                    result[i].body = result[i].body.replaceAll("cid:" + attachment.contentId, "file://" + getAttachmentPath(attachment));
                                }
                            }
                        }

                    }

                } catch (JSONException e) {
                    // A malformed reply or bad base64 fails the whole thread, not just one
                    // message.
                    throw new GmailException(e);
                } catch (Base64DecoderException e) {
                    throw new GmailException(e);
                }

            } else if (responseCode == 401) {
                throw new GmailAuthException("HTTP error " + responseCode + " " + httpResponseString);
            } else {
                throw new GmailException("HTTP error " + responseCode + " " + httpResponseString);
            }

            return result;

        } catch (GmailException e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Walks the MIME tree depth-first. Multipart nodes recurse into their children in order. A
     * leaf with a non-empty filename becomes an Attachment and is not decoded. A text/html or
     * text/plain leaf without a filename is decoded and appended to info, and any other leaf is
     * ignored.
     */
    private void parseMessagePart(MessageInfo info, JSONObject part) throws Base64DecoderException, JSONException {

        String mimeType = part.getString("mimeType");

        // contains rather than equals, so every multipart subtype (mixed, alternative, related) is
        // walked.
        if (mimeType.contains("multipart")) {
            JSONArray parts = part.getJSONArray("parts");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part2 = parts.getJSONObject(i);

                parseMessagePart(info, part2);

            }
        } else {

            // getString throws if "filename" is missing, so every non-multipart part must carry
            // the key, even when it is empty.
            String filename = part.getString("filename");
            if (filename != null && ! filename.equals("")) {

                Attachment attachment = new Attachment();

                attachment.messageId = info.id;
                attachment.attachmentId = part.getJSONObject("body").getString("attachmentId");
                attachment.size = part.getJSONObject("body").getInt("size");
                attachment.mimeType = part.getString("mimeType");
                attachment.filename = part.getString("filename");

                JSONArray headers = part.getJSONArray("headers");
                for (int i = 0; i < headers.length(); i++) {
                    JSONObject header = headers.getJSONObject(i);
                    String name = header.getString("name");
                    if ("Content-ID".equalsIgnoreCase(name)) {
                        String value = header.getString("value");
                        attachment.contentId = value;
                        // strip the angle brackets
                        if (attachment.contentId.length() > 2) {
                            // The first and last characters are removed, turning "<img1>" into
                            // "img1". Two characters or fewer are kept as they are.
                            attachment.contentId = attachment.contentId.substring(1, attachment.contentId.length() - 1);
                        }
                        // Only the first Content-ID header counts.
                        break;
                    }
                }
                // The attachment is only recorded here; it is not downloaded until something asks
                // for it.
                info.attachments.add(attachment);
            } else if (mimeType.equals("text/html")) {
                byte[] charData = Base64Utils.decode(part.getJSONObject("body").getString("data").getBytes());
                String text = new String(charData);
                info.htmlParts.add(text);
            } else if (mimeType.equals("text/plain")) {
                byte[] charData = Base64Utils.decode(part.getJSONObject("body").getString("data").getBytes());
                String text = new String(charData);
                // Same line-break conversion as the top-level plain body, so all plain parts hold
                // HTML breaks.
                info.plainParts.add(text.replaceAll("(\r\n|\n)", "<br />"));
            }

        }


    }

    /**
     * Returns the cache path cache/gmail/<messageId>/<filename>. Both downloadAttachment and
     * isAttachmentCached use it, so they always agree on where a file lives.
     */
    public String getAttachmentPath(Attachment attachment) {

        // the file name comes from the message; keep it inside the attachment folder
        String filename = attachment.filename != null ? attachment.filename.replace('/', '_') : null;
        // A null filename is concatenated as the text "null".
        return PrintHand.getCacheDirectory(false).getAbsolutePath() + "/gmail/" + attachment.messageId + "/" + filename;

    }

    /**
     * Existence is the only test, so any file left at this path counts as cached.
     */
    public boolean isAttachmentCached(Attachment attachment) {

        return new File(getAttachmentPath(attachment)).exists();

    }

    /**
     * Downloads one attachment in two steps: first the base64url "data" value is copied out of the
     * gzip JSON reply into a temp file, then it is decoded into the cache path. Progress runs 0 to
     * 90 in the first step and 90 to 100 in the second. It does nothing if the file already
     * exists.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void downloadAttachment(Attachment attachment, ProgressListener progressListener) throws GmailException {

        // An early return also means no progress is reported for a cached file.
        if (isAttachmentCached(attachment)) return;

        // The request is built here rather than through sendRequest, because the reply is streamed
        // to disk instead of read into a string.
        Request request = Request.create(null);
        request.setTimeout(15000);
        request.addHeader("Accept-Encoding", "gzip");
        request.setUserAgent(PrintHand.getUserAgent() + " (gzip)");
        request.addHeader("Authorization", "Bearer " + accessToken);

        String url = "https://www.googleapis.com/gmail/v1/users/me/messages/" + attachment.messageId + "/attachments/" + attachment.attachmentId;

        try {
            request.get(server(url));
        } catch (Exception e) {
            throw new GmailException(e);
        }

        request.logResponse();
        int responseCode = request.getResponseCode();

        // The reason phrase is captured before the connection may be closed, for the error
        // messages below.
        String httpResponseString = request.getReasonPhrase();
        // A non-200 connection is closed now; the 200 path closes it after reading the stream.
        if (responseCode != 200) request.disconnect();

        if (responseCode == 200) {

            InputStream is = null;
            FileOutputStream out = null;
            try {
                // the response is JSON; the base64 "data" value is copied to a temp file without the JSON around it
                is = new GZIPInputStream(request.getResponseStream());
                // The 1024-byte buffer is reused for every read in both steps.
                byte[] buffer = new byte[1024];
                // The first read takes at most 50 bytes, and the size and start of data are looked
                // for in them. The later indexOf calls depend on both keys appearing within those
                // bytes.
                int size = is.read(buffer, 0, 50);
                String firstBytes = new String(buffer, 0, size);
                // 8 is the length of "\"size\": ", so a points at the first digit, and the first
                // comma ends the number.
                int a = firstBytes.indexOf("\"size\": ") + 8;
                int b = firstBytes.indexOf(',');
                String attachmentSizeString = firstBytes.substring(a, b);
                // attachmentSize is the decoded size. It scales the second step's progress, and
                // times 1.33 it estimates the encoded length for the first step, because base64
                // turns 3 bytes into 4 characters. For example, 3000 bytes give about 3990.
                int attachmentSize = Integer.parseInt(attachmentSizeString);
                // approximate length of the base64 text
                int encodedSize = (int) (attachmentSize * 1.33);

                // Every download uses the same temp file name, so two downloads running at once
                // would write to the same file.
                File tempFile = new File(PrintHand.getCacheDirectory(false), "gmailTmp");
                out = new FileOutputStream(tempFile);

                // 9 skips "\"data\": " (8 characters) plus the value's opening quote, so a points
                // at the first base64 character.
                a = firstBytes.indexOf("\"data\": ") + 9;
                // a value that closes within the first read ends at its closing quote
                int end = firstBytes.indexOf('"', a);
                // When the closing quote falls inside the first read, size is cut to it and the
                // loop below is skipped.
                boolean complete = end != -1;
                if (complete) size = end;
                // Writes from the value's start to the quote, or to the end of what was read when
                // the value continues.
                out.write(buffer, a, size - a);

                // Counts encoded characters written so far, for the progress estimate.
                int bytesProcessed = size - a;

                // This first report is computed in int arithmetic, unlike the long product in the
                // loop.
                if (progressListener != null) progressListener.onProgress(bytesProcessed * 90 / encodedSize);
                // Each later read is written in full unless its last byte looks like the end of
                // the JSON. The trailing bytes are trimmed by which byte ends the read, and the
                // loop then stops.
                while (!complete) {
                    boolean lastBlock = false;

                    // A read that returns -1 ends the copy with whatever was written.
                    size = is.read(buffer);
                    if (size == -1) {
                        break;
                    } else if (buffer[size - 1] == '\n') {
                        // A read ending in '}' plus a newline drops its last four bytes. Any other
                        // read ending in a newline drops two, covering the closing quote and the
                        // newline.
                        if (size > 1) {
                            if (buffer[size - 2] == '}') {
                                out.write(buffer, 0, size - 4);
                                bytesProcessed += size - 4;

                            } else {
                                out.write(buffer, 0, size - 2);
                                bytesProcessed += size - 2;
                            }
                        }
                        lastBlock = true;
                    } else if (buffer[size - 1] == '\"') {
                        // A read ending in the closing quote drops just that quote.
                        out.write(buffer, 0, size - 1);
                        bytesProcessed += size - 1;
                        lastBlock = true;
                    } else if (buffer[size - 1] == '}') {
                        // A read ending in '}' drops three bytes: the quote, a line break and the
                        // brace.
                        out.write(buffer, 0, size - 3);
                        bytesProcessed += size - 3;
                        lastBlock = true;
                    } else {
                        // Reads that do not end the value are copied unchanged.
                        out.write(buffer, 0, size);
                        bytesProcessed += size;
                    }

                    // The long cast keeps bytesProcessed * 90 from overflowing int on large
                    // attachments. For example, 1995 of 3990 encoded characters reports 45.
                    if (progressListener != null) progressListener.onProgress((int) ((long) bytesProcessed * 90 / encodedSize));

                    if (lastBlock) break;

                }
                // The temp file must be closed before it is reopened for decoding.
                out.close();

                // The network reply is no longer needed; the second step reads only the temp file.
                request.disconnect();
                is = new Base64InputStream(new FileInputStream(tempFile), Base64.URL_SAFE);

                // URL_SAFE matches the '-' and '_' alphabet that Gmail uses for attachment data.
                File attachmentFile = new File(getAttachmentPath(attachment));
                // The per-message folder is created on first use.
                attachmentFile.getParentFile().mkdirs();
                out = new FileOutputStream(attachmentFile);

                // The counter restarts so the second step measures decoded bytes against
                // attachmentSize.
                bytesProcessed = 0;
                while (true) {
                    size = is.read(buffer);
                    if (size == -1) break;
                    bytesProcessed += size;
                    out.write(buffer, 0, size);
                    // Maps decoded bytes onto 90 to 100. For example, half of a 3000-byte file
                    // reports 95.
                    if (progressListener != null) progressListener.onProgress(bytesProcessed * 10 / attachmentSize + 90);
                }
                is.close();
                out.close();

                // The temp file is removed only on success; a later download overwrites it.
                tempFile.delete();

            } catch (Exception e) {
                // Either stream may still be null, depending on where the failure happened;
                // closeQuietly skips null.
                closeQuietly(is);
                closeQuietly(out);
                // Any exception in either step, parsing included, lands here and is rethrown as
                // GmailException.
                request.disconnect();
                // a partly written attachment would otherwise count as cached
                new File(getAttachmentPath(attachment)).delete();
                throw new GmailException(e);
            }

        } else if (responseCode == 401) {
            // A 401 lets the caller renew the token and retry.
            throw new GmailAuthException("HTTP error " + responseCode + " " + httpResponseString);
        } else {
            throw new GmailException("HTTP error " + responseCode + " " + httpResponseString);
        }

    }

    /**
     * Reads the signed-in account's email address from the profile endpoint; getThreadSummaries
     * caches it in userAddress.
     */
    private String fetchUserAddress() throws GmailException {

        Pair<Integer, String> httpResponse;
        try {
            String url = "https://www.googleapis.com/gmail/v1/users/me/profile?fields=emailAddress";
            httpResponse = sendRequest(url);
        } catch (IOException e) {
            throw new GmailException(e);
        }

        int responseCode = httpResponse.first;
        String httpResponseString = httpResponse.second;

        String result;

        if (responseCode == 200) {

            try {

                JSONObject json = new JSONObject(httpResponseString);
                // The fields parameter limits the reply to emailAddress, the only value read.
                result = json.getString("emailAddress");

            } catch (JSONException e) {
                throw new GmailException(e);
            }

        } else if (responseCode == 401) {
            throw new GmailAuthException("HTTP error " + responseCode + " " + httpResponseString);
        } else {
            throw new GmailException("HTTP error " + responseCode + " " + httpResponseString);
        }

        return result;

    }

    /**
     * Performs an authorized GET and returns the status with either the decompressed body (on 200)
     * or the reason phrase. Every simple endpoint in this class goes through it, and each caller
     * maps the status to its own exceptions.
     */
    private Pair<Integer, String> sendRequest(String url) throws IOException {

        Request request = Request.create(null);
        request.setTimeout(15000);
        request.addHeader("Accept-Encoding", "gzip");
        request.setUserAgent(PrintHand.getUserAgent() + " (gzip)");
        request.addHeader("Authorization", "Bearer " + accessToken);
        // IOException from the request is passed to the caller, which wraps it in GmailException.
        request.get(server(url));
        request.logResponse();

        int responseCode;
        responseCode = request.getResponseCode();

        String httpResponseString = request.getReasonPhrase();
        // Only a 200 body is read. Other statuses keep the reason phrase for the exception text.
        if (responseCode == 200) {
            BufferedReader in = null;
            // The body is always unzipped, which relies on the server honoring the Accept-Encoding
            // header. A reply that is not gzip throws IOException here.
            InputStream is = new GZIPInputStream(request.getResponseStream());
            in = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Lines are joined without their line breaks, which JSON parsing does not need.
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A read error part way through leaves only the text read so far, which then usually
            // fails JSON parsing in the caller.
            httpResponseString = stringBuilder.toString();
        }

        // Disconnects on every path that reaches here, including non-200 replies.
        request.disconnect();

        return new Pair<Integer, String>(responseCode, httpResponseString);

    }

    /**
     * With the system property "gmail.server" set (e.g. "http://127.0.0.1:8080"), requests go to
     * that server instead of Google's; path and query stay as they are.
     */
    private static String server(String url) {
        // replaceFirst uses a regex anchored at the start, so only URLs that begin with the Google
        // API host are rewritten.
        String server = System.getProperty("gmail.server");
        return server == null ? url : url.replaceFirst("^https://www.googleapis.com", server);
    }

    /**
     * Closes c if it is non-null, and prints any IOException instead of throwing, so cleanup after
     * a failure cannot hide the original exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the exception is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the method end there.
        throw (T) thrown;
    }

    /**
     * Receives download progress from 0 to 100, or slightly above while the 1.33 size estimate
     * runs short.
     */
    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * Inner (non-static) class, so each instance belongs to a Gmail instance and is created inside
     * it by getThreadSummaries.
     */
    public class ThreadSummary {

        public String id;
        public String subject;
        /**
         * Distinct display names joined with ", ", plus the message count in parentheses when
         * above one.
         */
        public String senders;
        /**
         * Date of the last message in the thread. Epoch zero means its Date header failed to
         * parse.
         */
        public Date date;
        public int messageCount;
        public boolean starred;
        public boolean unread;
        public boolean hasAttachments;
        /**
         * Distinct label ids in first-seen order, gathered only until both STARRED and UNREAD have
         * been seen.
         */
        public String[] labelIds;

    }

    /**
     * Filled by loadThread. The three lists start empty and are appended to by parseMessagePart.
     */
    public class MessageInfo {

        public String id;
        public String from;
        /**
         * Split on ", "; an empty array when the header is absent.
         */
        public String[] to;
        public String[] cc;
        public String[] bcc;
        public String snippet;
        /**
         * The first HTML part, otherwise the first plain part, otherwise empty, with inline "cid:"
         * references rewritten to local file URLs.
         */
        public String body;
        public Date date;
        public boolean unread;
        public boolean starred;
        /**
         * Plain parts hold "<br />" in place of line breaks.
         */
        public List<String> plainParts = new ArrayList<String>();
        public List<String> htmlParts = new ArrayList<String>();
        /**
         * Only leaf parts with a non-empty filename; each is downloaded on demand.
         */
        public List<Attachment> attachments = new ArrayList<Attachment>();

    }

    /**
     * messageId, attachmentId and filename together locate the file on the server and in the
     * cache, so all three must be set before downloadAttachment or getAttachmentPath is called.
     */
    public class Attachment {

        public String messageId;
        /**
         * Without its angle brackets; null when the part has no Content-ID header.
         */
        public String contentId;
        public String attachmentId;
        public String mimeType;
        public String filename;
        /**
         * Decoded size in bytes as reported by the API; downloadAttachment reads its own size
         * value from the reply instead.
         */
        public int size;

    }

    /**
     * Checked exception for transport, HTTP and parse failures, wrapping the cause or carrying the
     * status and body text.
     */
    public class GmailException extends Exception {

        public GmailException(String msg) {
            super(msg);
        }

        public GmailException(Throwable t) {
            super(t);
        }

    }

    /**
     * Thrown only for HTTP 401, so callers can tell an expired or invalid token apart from other
     * failures.
     */
    public class GmailAuthException extends GmailException {

        public GmailAuthException(String msg) {
            super(msg);
        }

    }

}
