/*
 * Runs authorized HTTP GET requests for subclasses, which supply the access token and the way to
 * refresh it. fetchWithRetry returns the response body as a String, and downloadToFile streams the
 * body into a file while it reports progress. Both post every outcome to the CloudCallback through
 * the inherited handler. On a 401 they call refreshAccessToken and retry until a limit is reached.
 * reportHttpError turns other status codes into onError calls, and cancel interrupts the threads
 * held in activeThreads.
 */
package com.torrofen.cloudapi;

import android.content.Context;

import com.torrofen.cloudapi.callback.CloudCallback;
import com.torrofen.cloudapi.callback.DownloadCallback;
import com.torrofen.cloudapi.callback.ErrorType;
import com.torrofen.cloudapi.callback.Status;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.http.HttpClient2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Vector;

/**
 * Base for clients that send Bearer-token requests. Every callback call is posted through
 * the service's handler, never invoked on the calling thread.
 */
public abstract class AbstractCloudClient extends CloudService {
    /**
     * A Vector, so adds and removes from worker threads are synchronized. cancel iterates it
     * under the same lock.
     */
    public List<Thread> activeThreads = new Vector<>();

    /**
     * Passes all three arguments unchanged to the CloudService constructor.
     */
    public AbstractCloudClient(AppCredentials appCredentials, Context context, String serviceString) {
        super(appCredentials, context, serviceString);
    }

    /**
     * Returns the body only on a 200 response. Every other path returns null after it posts an
     * error or a cancel status. retryCount counts the token refreshes already made: a caller
     * passing 0 allows at most three refreshes, so at most four requests, before the AUTH error is
     * posted.
     */
    public final String fetchWithRetry(final String url, final CloudCallback callback, int retryCount) {
        String bodyContent = null;
        HttpClient2 httpClient;
        // Repeats the request with a refreshed access token while the server answers 401
        while (true) {
            // Each pass builds a new client, so the Authorization header is built from the token
            // that the previous pass's refresh produced.
            httpClient = transportProvider.createClient();
            httpClient.setTimeout(15000);
            httpClient.addHeader("Authorization", "Bearer " + getAccessToken());
            try {
                httpClient.get(url);
            } catch (final IOException exception) {
                // A failure in get(url) ends the call with an ERROR error and an ERROR status.
                // There is no retry.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onError(ErrorType.ERROR, new CloudException(exception));
                        callback.onStatus(Status.ERROR);
                    }
                });
                httpClient.reset();
                return bodyContent;
            }
            try {
                httpClient.execute();
            } catch (final InterruptedIOException interruptedIOException) {
                // An interrupted execute, for example after cancel, reports only CANCEL, with no
                // onError call.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onStatus(Status.CANCEL);
                    }
                });
                httpClient.reset();
                return bodyContent;
            }

            final int responseCode = httpClient.getResponseCode();

            if (responseCode == 200) {
                // The body is read before reset is called on the client.
                bodyContent = httpClient.readResponseBody();
                httpClient.reset();
                return bodyContent;
            }
            if (responseCode != 401) {
                // Any code other than 200 or 401 is final. reportHttpError posts the error, and
                // the ERROR status follows it on the same handler.
                reportHttpError(responseCode, callback, httpClient.getResponseMessage());
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onStatus(Status.ERROR);
                    }
                });
                httpClient.reset();
                return bodyContent;
            }
            // Because of short-circuit evaluation, no refresh is tried once retryCount reaches 3.
            // A refresh that returns false also ends the loop, whatever the count.
            if ((retryCount >= 3) || (!refreshAccessToken())) {
                break;
            }
            httpClient.reset();
            retryCount++;
        }
        // Reached only through the break, meaning the 401 could not be cleared by a new token.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onError(ErrorType.AUTH, new CloudAuthException("Can't refresh access token"));
                callback.onStatus(Status.ERROR);
            }
        });
        httpClient.reset();
        return bodyContent;
    }

    /**
     * The checks are separate ifs, not else-ifs, so one code can post two errors. 401 posts AUTH
     * and then ERROR, 429 posts MANY_REQUESTS and then ERROR, 503 posts SERVER and then ERROR, 404
     * posts only ERROR, and 200 posts nothing.
     */
    public final void reportHttpError(final int code, final CloudCallback callback, final String responseMessage) {
        if (code == 401) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onError(ErrorType.AUTH, new CloudAuthException("HTTP error " + code + ": " + responseMessage));
                }
            });
        }
        if (code == 429) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onError(ErrorType.MANY_REQUESTS, new CloudException("HTTP error " + code + ": " + responseMessage));
                }
            });
        }
        if ((code >= 500) && (code <= 599)) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onError(ErrorType.SERVER, new CloudException("HTTP error " + code + ": " + responseMessage));
                }
            });
        }
        if (code != 200) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onError(ErrorType.ERROR, new CloudException("HTTP error " + code + ": " + responseMessage));
                }
            });
        }
    }

    @Override
    public void cancel() {
        // Iterating a Vector is not atomic by itself. Holding its lock stops a worker's remove
        // from changing the list while it is walked.
        synchronized (this.activeThreads) {
            for (Thread thread : this.activeThreads) {
                // An interrupted download ends with CANCEL when the read throws
                // InterruptedIOException or when the per-chunk Thread.interrupted check sees the
                // flag.
                thread.interrupt();
            }
        }
    }


    /**
     * With authorize false, no Authorization header is sent and a 401 goes through reportHttpError
     * like any other code. On a 401 with authorize true, the method calls itself with retryCount +
     * 1. The inner call resets its own client and removes the thread before the outer finally
     * runs.
     */
    public final void downloadToFile(String url, File destFile, final DownloadCallback callback, int retryCount, boolean authorize) {
        HttpClient2 httpClient = transportProvider.createClient();
        FileOutputStream fos = null;
        try {
            if (authorize) {
                httpClient.addHeader("Authorization", "Bearer " + getAccessToken());
            }

            httpClient.get(url);
            httpClient.execute();
            int responseCode = httpClient.getResponseCode();
            if (responseCode == 200) {
                // A contentLength of zero or less means no onProgress calls; only the final status
                // is posted.
                int contentLength = httpClient.getContentLength();
                int totalBytesRead = 0;
                int percentComplete = 0;
                fos = new FileOutputStream(destFile);
                InputStream inputStream = httpClient.getResponseStream();
                byte[] dataBuffer = new byte[4096];
                int numRead;

                while ((numRead = inputStream.read(dataBuffer)) != -1) {
                    // The check runs after each read and clears the interrupt flag. Returning here
                    // leaves destFile holding the bytes written so far. The finally block still
                    // closes the stream and resets the client.
                    if (Thread.interrupted()) {
                        handler.post(new Runnable() {
                            public final void run() {
                                callback.onStatus(Status.CANCEL);
                            }
                        });
                        return;
                    }

                    fos.write(dataBuffer, 0, numRead);
                    totalBytesRead += numRead;
                    if (contentLength > 0) {
                        // The 100L makes the product long. In int arithmetic, totalBytesRead * 100
                        // would overflow past 21,474,836 bytes. Example: 1,500,000 of 3,000,000
                        // bytes gives 150,000,000 / 3,000,000 = 50.
                        int newPercentage = (int) (totalBytesRead * 100L / contentLength);
                        // Reports progress only when the percentage grows
                        if (newPercentage > percentComplete) {
                            percentComplete = newPercentage;
                            // A final copy is needed because the anonymous Runnable cannot capture
                            // percentComplete, which keeps changing.
                            final int currentProgress = percentComplete;
                            handler.post(new Runnable() {
                                public final void run() {
                                    callback.onProgress(currentProgress);
                                }
                            });
                        }
                    }
                }

                // The file is closed before OK is posted, so its content is complete when
                // onStatus(OK) runs. The second close in finally has its exception ignored.
                fos.close();
                handler.post(new Runnable() {
                    public final void run() {
                        callback.onStatus(Status.OK);
                    }
                });
            } else if (authorize && responseCode == 401) {
                // Uses the same rule as fetchWithRetry: no refresh once retryCount reaches 3.
                if (retryCount < 3 && this.refreshAccessToken()) {
                    this.downloadToFile(url, destFile, callback, retryCount + 1, true);
                } else {
                    handler.post(new Runnable() {
                        public final void run() {
                            callback.onError(ErrorType.AUTH, new CloudAuthException("Can't refresh access token"));
                            callback.onStatus(Status.ERROR);
                        }
                    });
                }
            } else {
                this.reportHttpError(responseCode, callback, httpClient.getResponseMessage());
                handler.post(new Runnable() {
                    public final void run() {
                        callback.onStatus(Status.ERROR);
                    }
                });
            }
        } catch (final InterruptedIOException interruptException) {
            handler.post(new Runnable() {
                public final void run() {
                    callback.onStatus(Status.CANCEL);
                }
            });
        } catch (final IOException e) {
            handler.post(new Runnable() {
                public final void run() {
                    callback.onError(ErrorType.ERROR, new CloudException(e));
                    callback.onStatus(Status.ERROR);
                }
            });
        } finally {
            if (httpClient != null) {
                httpClient.reset();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            // Runs on every outcome, so the finished thread is no longer interrupted by a later
            // cancel.
            this.activeThreads.remove(Thread.currentThread());
        }
    }

    /**
     * Returning true lets both request methods retry with a new token. Returning false ends them
     * with an AUTH error.
     */
    abstract public boolean refreshAccessToken();
    /**
     * Read again on every attempt and placed after "Bearer " in the Authorization header.
     */
    abstract public String getAccessToken();
}
