/*
 * On an AsyncTask, doInBackground downloads from key into a ".part" file next to url and renames
 * it into place. onPostExecute then reports the result on the main thread. The rename means a file
 * at url only appears once its download is complete.
 */
package com.welrovex.danke.other;

import android.os.AsyncTask;

import com.welrovex.danke.callback.ItemCallback;
import com.welrovex.danke.callback.ViewStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file: the key is the address it is fetched from (and the name the manager files
 * the task under), the url is the local file it is written to. When it is done the manager is
 * told through onTextChanged(key, ok), and the callback, if one is set, gets the key when the
 * file arrived.
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final String key;
    private final String url;
    private final ViewStateListener listener;
    private ItemCallback callback;

    public DownloadTask(String key, String url, ViewStateListener listener) {
        this.key = key;
        this.url = url;
        this.listener = listener;
    }

    public void setCallback(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File target = new File(url);
        File part = new File(url + ".part");
        HttpURLConnection connection = null;
        try {
            // Creates the target's folders first so the part file can be opened.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            connection = (HttpURLConnection) new URL(key).openConnection();
            // Any status outside 200..299 fails before a file is made: 206/100 is 2 and passes,
            // while 404/100 is 4 and fails.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed even when a read or write throws.
                out.close();
                in.close();
            }
            // The rename's result is the task's result.
            return part.renameTo(target);
        } catch (Exception e) {
            // A download that throws leaves no partial file behind.
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Boolean ok) {
        if (listener != null) {
            listener.onTextChanged(key, ok);
        }
        // The callback only hears about a download that succeeded.
        if (ok && callback != null) {
            callback.onItemSelected(key);
        }
    }
}
