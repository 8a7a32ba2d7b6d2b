/*
 * Downloads one URI to a file path on a background thread, reporting each phase as a local
 * broadcast: DOWNLOADING first, PROGRESS at most every half second, then exactly one of
 * DOWNLOADED, ERROR or CANCELLED. The start intent supplies the source, target, overwrite flag,
 * optional Accept header and a list of refused MIME types. Every broadcast copies all start-intent
 * extras, so a receiver can match it to its request. A failed or cancelled download removes the
 * file it began writing.
 */
package net.talvivex.mlandma.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads a URI to a file in background and broadcasts its progress.
 */
public class FileDownloader extends IntentService {

    /**
     * Set when this service is destroyed; a download then in progress is cancelled.
     */
    private volatile boolean destroyed;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Broadcast a result, with the extras of the start intent.
     *
     * @param intent start intent
     * @param result last part of the broadcast action
     * @return the broadcast intent, for more extras
     */
    private Intent broadcast(final Intent intent, final String result)
    {
        Intent localIntent = new Intent("net.talvivex.mlandma.adam.FileDownloader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start extras lets receivers read FROM_URI, TO_PATH and any caller extras
        // such as keys or autoplay flags.
        localIntent.putExtras(intent);
        return localIntent;
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI");
        File target = new File(intent.getStringExtra("net.talvivex.mlandma.adam.extra.TO_PATH"));
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.talvivex.mlandma.adam.extra.UNACCEPTABLE_MIME_TYPES");
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));

        String error = null;
        boolean written = false;
        try {
            // An existing file is kept unless OVERWRITE is true; this failure happens before
            // anything is opened, so the file is not deleted.
            if (target.exists() && !intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + target);
            }
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("net.talvivex.mlandma.adam.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                // Only HTTP connections are checked for status; codes of 400 and above are errors.
                if (httpConnection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + httpConnection.getResponseCode() + " " + httpConnection.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            // Parameters and case are dropped before the lookup: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg". The list must hold lower-case types to match.
            if (contentType != null && unacceptableMimeTypes != null &&
                    unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }

            // -1 when the server gives no length; it is broadcast as is.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            // Set once FileOutputStream has created or truncated the target, so only from here
            // does a failure leave a file worth deleting, including an overwritten one.
            written = true;
            try {
                int count;
                // Checking destroyed before each read lets onDestroy stop the loop between chunks.
                while (!destroyed && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always broadcasts; later
                    // ones need 500 ms to pass.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(broadcast(intent, "PROGRESS")
                                .putExtra("net.talvivex.mlandma.adam.extra.PROGRESS_BYTES", progress)
                                .putExtra("net.talvivex.mlandma.adam.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            error = e.toString();
        }

        // Cancellation takes precedence over an error when both occurred.
        if (destroyed || error != null) {
            // Leave no partial file
            if (written) {
                target.delete();
            }
            if (destroyed) {
                broadcastManager.sendBroadcast(broadcast(intent, "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(broadcast(intent, "ERROR")
                        .putExtra("net.talvivex.mlandma.adam.extra.ERROR_MESSAGE", error));
            }
        } else {
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
        }
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
