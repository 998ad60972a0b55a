package com.pelrivo.android.library.data;

import android.content.Context;

import com.pelrivo.android.library.data.source.IDataSource;
import com.pelrivo.android.library.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The app's access to its data: reads the entries of an assets data config, keeps them up to date
 * through their update strategies while updates are started, tells the registered listeners of
 * each refresh and reads the stored data as data objects of the caller's class (built through its
 * constructor taking a BaseDataObject).
 * <p/>
 * "{base}" in an update url stands for the setting data.base.url: the system property of that
 * name, else the property in the data config.
 */
public class DataManager
{
  private static final String TAG = "DataManager";
  public static final String BASE_URL_KEY = "data.base.url";
  /** Seconds between two checks for entries due for an update. */
  private static final long UPDATE_CHECK_INTERVAL = 5;

  public interface IDataListener<T>
  {
    void onDataRefresh(String dataKey, DataContainer<T> dataContainer);
  }

  private DataConfig dataConfig;
  private ScheduledExecutorService updateExecutor;

  public DataManager(Context context, String dataConfigFile)
  {
    dataConfig = new DataConfig(dataConfigFile);
    dataConfig.initialize(context);

    // If the file can't be read this is only logged, and "{base}" is then replaced by the system
    // property or removed from the urls.
    Properties dataConfigProperties = new Properties();
    try {
      dataConfigProperties.load(context.getAssets().open(dataConfigFile));
    } catch(IOException ioException) {
      Log.e(TAG, "can't load " + dataConfigFile, ioException);
    }
    // The system property wins over the config file's.
    String baseUrl = System.getProperty(BASE_URL_KEY, dataConfigProperties.getProperty(BASE_URL_KEY, ""));
    // Replaced once here; entries added later through addDataConfig keep their urls as given.
    for(DataConfig.DataConfigEntry dataConfigEntry: dataConfig.getDataConfigEntries().values()) {
      if (dataConfigEntry.getUrl() != null)
        dataConfigEntry.setUrl(dataConfigEntry.getUrl().replace("{base}", baseUrl));
    }
  }

  public void addDataConfig(String dataKey, DataConfig.DataConfigEntry dataConfigEntry, String viewSql)
  {
    dataConfig.addDataConfig(dataKey, dataConfigEntry, viewSql);
  }

  public void closeConnections()
  {
    // Stops the update checks before the sources are closed, so no further check starts an update
    // on them.
    stopUpdates();
    for(IDataSource dataSource: dataConfig.getDataSources().values())
      dataSource.close();
  }

  /**
   * Deletes the object's row, found by its key columns typ, subtyp and did (the writers delete by
   * conditions; DataWriter deletes no object by itself).
   */
  public long deleteData(String dataKey, BaseDataObject dataObject)
  {
    // dataKey must name a configured entry.
    DataConfig.DataConfigEntry dataConfigEntry = getDataConfigEntry(dataKey);
    Map<String, String> row = new HashMap<String, String>();
    // Only these three columns go to the writer; the object's other values are not used.
    for(String column: new String[] {"typ", "subtyp", "did"})
      row.put(column, dataObject.getValue(column));
    return(dataConfigEntry.getDataWriter().delete(dataConfigEntry.getDataSource(), dataConfigEntry, row));
  }

  public <T> List<T> getData(String dataKey, Class<T> dataClass)
  {
    return(getData(dataKey, null, null, dataClass));
  }

  public <T> List<T> getData(String dataKey, Map<String, String> query, Class<T> dataClass)
  {
    return(getData(dataKey, null, query, dataClass));
  }

  /**
   * Reads the rows of the view dataView (the entry's own view when null) from the data source of
   * the entry, filtered by the query's column values. Returns null for an unknown data key.
   */
  public <T> List<T> getData(String dataKey, String dataView, Map<String, String> query, Class<T> dataClass)
  {
    DataConfig.DataConfigEntry dataConfigEntry = getDataConfigEntry(dataKey);
    if (dataConfigEntry == null) {
      Log.w(TAG, "no data config for " + dataKey);
      return(null);
    }

    // Without a view, the data key is used as the view name.
    return(toDataObjects(dataConfigEntry.getDataSource().getData(dataView != null? dataView : dataKey, query), dataClass));
  }

  public <T> List<T> getDataByRawQuery(String dataSourceName, String query, Class<T> dataClass)
  {
    return(getDataByRawQuery(dataSourceName, query, dataClass, null));
  }

  public <T> List<T> getDataByRawQuery(String dataSourceName, String query, Class<T> dataClass, String[] args)
  {
    return(toDataObjects(dataConfig.getDataSource(dataSourceName).getDataByRawQuery(query, args), dataClass));
  }

  public DataConfig getDataConfig()
  {
    return(dataConfig);
  }

  public DataConfig.DataConfigEntry getDataConfigEntry(String dataKey)
  {
    return(dataConfig.getDataConfigEntries().get(dataKey));
  }

  /**
   * The first object getData gives, or null.
   */
  public <T> T getSingleData(String dataKey, String dataView, Map<String, String> query, Class<T> dataClass)
  {
    List<T> list = getData(dataKey, dataView, query, dataClass);
    return((list == null) || list.isEmpty()? null : list.get(0));
  }

  public long insertData(String dataKey, BaseDataObject dataObject)
  {
    DataConfig.DataConfigEntry dataConfigEntry = getDataConfigEntry(dataKey);
    // dataKey must name a configured entry; the single object goes through the same list-based
    // write as a batch.
    return(dataConfigEntry.getDataWriter().write(dataConfigEntry.getDataSource(), dataConfigEntry, Arrays.asList(dataObject)));
  }

  /**
   * Adds the listener to the entry of the key. With high priority an entry due for an update is
   * updated at once.
   */
  public void registerForData(IDataListener dataListener, String dataKey, boolean highPriority)
  {
    DataConfig.DataConfigEntry dataConfigEntry = getDataConfigEntry(dataKey);
    if (dataConfigEntry == null) {
      Log.w(TAG, "can't register for unknown data " + dataKey);
      return;
    }

    dataConfigEntry.addDataListener(dataListener);
    // Without high priority the entry waits for the next periodic check.
    if (highPriority && dataConfigEntry.shouldBeUpdated())
      startUpdate(dataConfigEntry, true);
  }

  /**
   * Checks every UPDATE_CHECK_INTERVAL seconds, from now on, which entries are due for an update
   * and starts their updates.
   */
  public synchronized void startUpdates()
  {
    // A second call while checks run does nothing; after stopUpdates a call starts a new executor.
    if (updateExecutor != null)
      return;

    // A daemon thread, so the checks do not keep the process alive.
    updateExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, TAG);
      thread.setDaemon(true);
      return(thread);
    });
    // With a fixed delay, each check starts 5 seconds after the previous one ended, so checks
    // never overlap; the first runs at once.
    updateExecutor.scheduleWithFixedDelay(() -> {
      for(DataConfig.DataConfigEntry dataConfigEntry: dataConfig.getDataConfigEntries().values()) {
        // A failing entry is logged and skipped so the others still get checked; an exception
        // escaping the task would cancel all later runs.
        try {
          if (dataConfigEntry.shouldBeUpdated())
            startUpdate(dataConfigEntry, false);
        } catch(RuntimeException exception) {
          Log.e(TAG, "can't update " + dataConfigEntry.getDataKey(), exception);
        }
      }
    }, 0, UPDATE_CHECK_INTERVAL, TimeUnit.SECONDS);
  }

  private void startUpdate(DataConfig.DataConfigEntry dataConfigEntry, boolean immediately)
  {
    dataConfigEntry.startUpdate();
    dataConfigEntry.getDataUpdateStrategy().updateData(dataConfigEntry, dataConfigEntry.getDataUpdateConfig().getParams(), immediately);
  }

  public synchronized void stopUpdates()
  {
    if (updateExecutor != null) {
      // shutdownNow interrupts a running check and drops the next one; clearing the field lets
      // startUpdates begin afresh.
      updateExecutor.shutdownNow();
      updateExecutor = null;
    }
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> toDataObjects(List<Map<String, String>> rows, Class<T> dataClass)
  {
    List<T> list = new ArrayList<T>();
    for(Map<String, String> row: rows) {
      // The did column becomes the id, and the constructor copies the row map.
      BaseDataObject dataObject = new BaseDataObject(row.get("did"), null, null, row);
      try {
        // For BaseDataObject itself or a superclass the plain object is returned; any other class
        // needs a public constructor taking a BaseDataObject.
        list.add(dataClass.isInstance(dataObject)? (T) dataObject : dataClass.getConstructor(BaseDataObject.class).newInstance(dataObject));
      } catch(ReflectiveOperationException exception) {
        // Such a row is left out, so the list may be shorter than the rows read.
        Log.e(TAG, "can't create " + dataClass.getName() + " from " + row, exception);
      }
    }
    return(list);
  }

  public void unregisterForData(IDataListener dataListener, String dataKey)
  {
    DataConfig.DataConfigEntry dataConfigEntry = getDataConfigEntry(dataKey);
    if (dataConfigEntry != null)
      dataConfigEntry.removeDataListener(dataListener);
  }
}
