/*
 * load first claims the entry's data key in loadingKeys, then builds a task that fills in the url
 * and fetches it. The task releases the key before telling the listener of success or failure. The
 * key set is guarded by its own lock because tasks on the executor and on separate immediate
 * threads release keys while new load calls add them.
 */
package com.pelrivo.android.library.data.loader.impl;

import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.loader.IDataLoader;
import com.pelrivo.android.library.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an entry's url by HTTP GET after replacing the url params' placeholders with their url
 * encoded values. Loads run one after another on the loader's thread, an immediate one on a
 * thread of its own; a load of an entry that is still loading is skipped.
 */
public class HttpDataLoader implements IDataLoader
{
  private static final String TAG = "HttpDataLoader";
  /**
   * Milliseconds, used for both the connect and the read timeout, so each phase can wait up to 15
   * seconds.
   */
  private static final int TIMEOUT = 15000;

  private final ExecutorService executor = Executors.newSingleThreadExecutor(HttpDataLoader::newThread);
  private final Set<String> loadingKeys = new HashSet<String>();

  private static Thread newThread(Runnable runnable)
  {
    Thread thread = new Thread(runnable, TAG);
    thread.setDaemon(true);
    return(thread);
  }

  @Override
  public void load(final IDataLoaderListener dataLoaderListener, final DataConfig.DataConfigEntry dataConfigEntry, final Map<String, String> urlParams, boolean immediately)
  {
    synchronized(loadingKeys) {
      // add returns false when the key is already present, so a second load of the same entry is
      // reported as skipped rather than queued.
      if (!loadingKeys.add(dataConfigEntry.getDataKey())) {
        dataLoaderListener.dataLoadSkipped(dataConfigEntry);
        return;
      }
    }

    Runnable task = () -> {
      String url = dataConfigEntry.getUrl();
      try {
        // Each param key is replaced literally with its value, url-encoded in the entry's
        // encoding. An unsupported encoding throws UnsupportedEncodingException, an IOException,
        // so it ends as a load error.
        for(Entry<String, String> urlParam: urlParams.entrySet())
          url = url.replace(urlParam.getKey(), URLEncoder.encode(urlParam.getValue(), dataConfigEntry.getEncoding()));

        byte[] data = read(url);
        // The key is released before the listener runs, so the listener can start a new load of
        // the same entry.
        synchronized(loadingKeys) {
          loadingKeys.remove(dataConfigEntry.getDataKey());
        }
        dataLoaderListener.dataLoadSuccess(dataConfigEntry, data);
      } catch(IOException ioException) {
        Log.w(TAG, "can't load " + url, ioException);
        synchronized(loadingKeys) {
          loadingKeys.remove(dataConfigEntry.getDataKey());
        }
        dataLoaderListener.dataLoadError(dataConfigEntry);
      }
    };

    if (immediately)
      newThread(task).start();
    else
      executor.execute(task);
  }

  private static byte[] read(String url) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(TIMEOUT);
    connection.setReadTimeout(TIMEOUT);
    try {
      // Any status other than 200, even another 2xx code, throws and is reported as a load error.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw(new IOException("HTTP " + connection.getResponseCode() + " for " + url));

      ByteArrayOutputStream data = new ByteArrayOutputStream();
      InputStream in = connection.getInputStream();
      byte[] buffer = new byte[8192];
      for(int count; (count = in.read(buffer)) != -1;)
        data.write(buffer, 0, count);
      in.close();
      return(data.toByteArray());
    } finally {
      connection.disconnect();
    }
  }
}
