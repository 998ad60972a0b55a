/*
 * Reads a properties file from the app's assets and builds a registry of data sources, update
 * strategies and data loaders, each created from a class name. It also builds one DataConfigEntry
 * per configured data key, which refers to those objects by name. initialize must run before
 * entries are used, since it fills the maps that entries resolve names against. Entries added at
 * runtime live in a separate dynamic map guarded by its own lock. DataConfigEntry and
 * DataUpdateConfig are inner classes, so they read the owning DataConfig's maps and reflection
 * helper when asked for their source, loader, strategy, writer or processor.
 */
package com.pelrivo.android.library.data;

import text.StringUtils;

import android.content.Context;

import com.pelrivo.android.library.data.loader.IDataLoader;
import com.pelrivo.android.library.data.processor.IDataProcessor;
import com.pelrivo.android.library.data.source.IDataSource;
import com.pelrivo.android.library.data.update.strategy.IDataUpdateStrategy;
import com.pelrivo.android.library.data.writer.IDataWriter;
import com.pelrivo.android.library.util.Log;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class DataConfig {
  private static final String TAG = "DataConfig";

  /**
   * Asset path of the properties file read by initialize; the constructor rejects null.
   */
  private String              dataConfigFile;

  /**
   * Entries built from the properties file by initialize, keyed by data key.
   */
  private Map<String, DataConfigEntry> dataConfigEntryMap = null;
  /**
   * Entries added at runtime through addDataConfig and updateDataConfig; every access in this
   * class synchronizes on this map itself.
   */
  private Map<String, DataConfigEntry> dynamicDataConfigEntryMap = null;
  /**
   * Instances keyed by the names listed in data.update.strategies; entries hold only the name and
   * look the instance up here on each call.
   */
  private Map<String, IDataUpdateStrategy> dataUpdateStrategyMap = null;
  private Map<String, IDataSource> dataSourceMap = null;
  private Map<String, IDataLoader> dataLoaderMap = null;

  /**
   * Creates an instance through the class's public no-argument constructor. Every listed
   * reflective failure is logged and turned into a null return, so callers must check for null.
   * The cast is unchecked, so a class not implementing the requested type is not caught here; it
   * fails with ClassCastException where the caller uses the result as that type.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private <T> T getClassInstance(String className, Class<T> classType)
  {
    try {
      Class<? extends T> classObject = (Class<? extends T>) Class.forName(className);
      // Passing null as the parameter types selects the no-argument constructor; getConstructor
      // finds only public constructors.
      Constructor<? extends T> constructor = classObject.getConstructor((Class[])null);
      return (constructor.newInstance((Object[]) null)); 
    } catch(ClassNotFoundException e) {
      Log.e(TAG, "class not found: " + className, e);
    } catch(IllegalArgumentException e) {
      Log.e(TAG, "illegal argument in constructor instatiation for: " + className, e);
    } catch(SecurityException e) {
      Log.e(TAG, "security error while getting constructor from: " + className, e);
    } catch(InstantiationException e) {
      Log.e(TAG, "can't instantiate class instance: " + className, e);
    } catch(IllegalAccessException e) {
      Log.e(TAG, "illegal access in class instantiation from: " + className, e);
    } catch(InvocationTargetException e) {
      Log.e(TAG, "no invocation target for: " + className, e);
    } catch(NoSuchMethodException e) {
      Log.e(TAG, "can't find constructor for: " + className, e);
    }

    return (null);
  }

  /**
   * All maps start empty; nothing is loaded until initialize is called with a Context.
   */
  public DataConfig(String dataConfigFile)
  {
    if (dataConfigFile == null)
      throw(new IllegalArgumentException("param dataConfigFile in DataConfig can not be null"));

    this.dataConfigFile = dataConfigFile;

    dataConfigEntryMap = new HashMap<String, DataConfigEntry>();
    dynamicDataConfigEntryMap = new HashMap<String, DataConfigEntry>();
    dataUpdateStrategyMap = new HashMap<String, IDataUpdateStrategy>();
    dataSourceMap = new HashMap<String, IDataSource>();
    dataLoaderMap = new HashMap<String, IDataLoader>();
  }

  /**
   * Registers a runtime entry under dataKey. Only a key not yet present is stored and announced to
   * its data source as a view named viewName. For a key already present, the stored entry and the
   * source's views stay as they are. The source is resolved through the entry, so its name must
   * already be in dataSourceMap.
   */
  public void addDataConfig(String dataKey, DataConfigEntry dataConfigEntry, String viewName)
  {
    synchronized(dynamicDataConfigEntryMap) {
      if (dynamicDataConfigEntryMap.containsKey(dataKey))
        Log.d(TAG, "replace data config for key ");
      else {
        Log.d(TAG, "add data config for key ");
        dynamicDataConfigEntryMap.put(dataKey, dataConfigEntry);
        dataConfigEntry.getDataSource().addView(dataKey, viewName);
      }
    }
  }

  /**
   * Returns a fresh merged map: static entries first, then dynamic ones, so a dynamic entry wins
   * when both share a key. Changing the returned map does not change either source map.
   */
  public Map<String, DataConfigEntry> getDataConfigEntries()
  {
    Map<String, DataConfigEntry> allDataMap = new HashMap<String, DataConfigEntry>();

    // add static data map
    allDataMap.putAll(this.dataConfigEntryMap);

    // add dynamic data map
    synchronized(dynamicDataConfigEntryMap) {
      allDataMap.putAll(dynamicDataConfigEntryMap);
    }

    return (allDataMap);
  }

  public IDataSource getDataSource(String dataSourceName)
  {
    return(this.dataSourceMap.get(dataSourceName));
  }

  /**
   * Returns the registry map itself, not a copy.
   */
  public Map<String, IDataSource> getDataSources()
  {
    return(this.dataSourceMap);
  }

  /**
   * Fills the maps in a fixed order: sources, strategies and loaders first, because each data key
   * is then checked against those maps, and a missing reference throws IllegalStateException. An
   * IOException is only logged and ends loading early, keeping whatever was registered before it.
   * A non-numeric ttl or refresh propagates as NumberFormatException.
   */
  protected void initialize(Context context)
  {
    Properties dataConfigProperties = new Properties();
    try {
      dataConfigProperties.load(context.getAssets().open(dataConfigFile));

      // find all configured data sources
      for(String dataSourceKey: dataConfigProperties.getProperty("data.sources", "").split(",")) {
        if (StringUtils.isEmpty(dataSourceKey)) {
          Log.w(TAG, "skipped empty data source");
          continue;
        }

        String dataSourceClassName = dataConfigProperties.getProperty("data.source." + dataSourceKey + ".class", null);
        if (dataSourceClassName == null) {
          Log.w(TAG, "data source [" + dataSourceKey + "] needs an implementing class defined at [data.source." + dataSourceKey + ".class]");
          continue;
        }

        // The config file is optional; when it is not set, null is passed to the source's
        // initialize.
        String dataSourceConfigFile = dataConfigProperties.getProperty("data.source." + dataSourceKey + ".config.file", null);
        IDataSource dataSource = this.getClassInstance(dataSourceClassName, IDataSource.class);
        if (dataSource == null) {
          Log.w(TAG, "can't create data source instance for [" + dataSourceKey + "]");
          continue;
        }

        dataSource.initialize(context, dataSourceConfigFile);

        dataSourceMap.put(dataSourceKey, dataSource);
      }

      // find all configured update strategies
      for(String dataUpdateStrategyKey: dataConfigProperties.getProperty("data.update.strategies", "").split(",")) {
        if (StringUtils.isEmpty(dataUpdateStrategyKey)) {
          Log.w(TAG, "skipped empty update strategy");
          continue;
        }

        String dataUpdateStrategyClassName = dataConfigProperties.getProperty("data.update.strategy." + dataUpdateStrategyKey + ".class", null);
        if (dataUpdateStrategyClassName == null) {
          Log.w(TAG, "update strategy [" + dataUpdateStrategyKey + "] needs an implementing class defined at [data.update.strategy." + dataUpdateStrategyKey + ".class]");
          continue;
        }

        IDataUpdateStrategy dataUpdateStrategy = this.getClassInstance(dataUpdateStrategyClassName, IDataUpdateStrategy.class);
        if (dataUpdateStrategy == null) {
          Log.w(TAG, "can't create update strategy instance for [" + dataUpdateStrategyKey + "]");
          continue;
        }

        dataUpdateStrategyMap.put(dataUpdateStrategyKey, dataUpdateStrategy);
      }

      // find all configured data loaders
      for(String dataLoaderKey: dataConfigProperties.getProperty("data.loaders", "").split(",")) {
        if (StringUtils.isEmpty(dataLoaderKey)) {
          Log.w(TAG, "skipped empty data loader");
          continue;
        }

        String dataLoaderClassName = dataConfigProperties.getProperty("data.loader." + dataLoaderKey + ".class", null);
        if (dataLoaderClassName == null) {
          Log.w(TAG, "data loader [" + dataLoaderKey + "] needs an implementing class defined at [data.loader." + dataLoaderKey + ".class]");
          continue;
        }

        IDataLoader dataLoader = this.getClassInstance(dataLoaderClassName, IDataLoader.class);
        if (dataLoader == null) {
          Log.w(TAG, "can't create data loader instance for [" + dataLoaderKey + "]");
          continue;
        }

        dataLoaderMap.put(dataLoaderKey, dataLoader);
      }

      // find all configured data keys with their source, optional update strategy, optional url and optional data loader
      for(String dataKey: dataConfigProperties.getProperty("data.keys", "").split(",")) {
        if (StringUtils.isEmpty(dataKey)) {
          Log.w(TAG, "skipped empty data key");
          continue;
        }

        Log.d(TAG, "read properties for dataKey: " + dataKey);

        // determine correct data source
        String dataSource;
        if (dataConfigProperties.containsKey(dataKey + ".source"))
          dataSource = dataConfigProperties.getProperty(dataKey + ".source");
        else
          dataSource = dataConfigProperties.getProperty("fallback.source", null);
        // The source name must match a registered source. An unknown or unset name aborts
        // initialize with IllegalStateException, and keys processed before it remain in
        // dataConfigEntryMap.
        if ((dataSource == null) || (!dataSourceMap.containsKey(dataSource))) {
          String errorMsg = "can't configure data source for [" + dataKey + "] => missing data source (source=" + dataSource + ")";
          throw(new IllegalStateException(errorMsg));
        }

        // try to load update config
        DataUpdateConfig dataUpdateConfig;
        // An update url is what makes a key updatable. Without it, dataUpdateConfig stays null and
        // the key's ttl, refresh, processor and strategy properties are never read.
        String updateUrl = dataConfigProperties.getProperty(dataKey + ".update.url", null);
        if (updateUrl != null) {
          String updateUrlName = dataConfigProperties.getProperty(dataKey + ".update.url.name", null);

          String updateTtl;
          if (dataConfigProperties.containsKey(dataKey + ".update.ttl"))
            updateTtl = dataConfigProperties.getProperty(dataKey + ".update.ttl");
          else
            updateTtl = dataConfigProperties.getProperty("fallback.update.ttl", "-1");

          String updateRefresh;
          if (dataConfigProperties.containsKey(dataKey + ".update.refresh"))
            updateRefresh = dataConfigProperties.getProperty(dataKey + ".update.refresh");
          else
            updateRefresh = dataConfigProperties.getProperty("fallback.update.refresh", "-1");

          // Boolean.valueOf gives true only for the text true in any letter case; every other
          // value means false.
          boolean updateDynamic = Boolean.valueOf(dataConfigProperties.getProperty(dataKey + ".update.dynamic", "false"));

          String updateProcessorClassName;
          if (dataConfigProperties.containsKey(dataKey + ".update.processor"))
            updateProcessorClassName = dataConfigProperties.getProperty(dataKey + ".update.processor");
          else
            updateProcessorClassName = dataConfigProperties.getProperty("fallback.update.processor", null);

          if (updateProcessorClassName == null) {
            String errorMsg = "can't configure update processor for [" + dataKey + "] => missing update processor (loader=" + updateProcessorClassName + ")";
            throw(new IllegalStateException(errorMsg));
          }

          dataUpdateConfig = new DataUpdateConfig(updateUrl, updateUrlName, 
                                                  Long.valueOf(updateTtl), Long.valueOf(updateRefresh), updateDynamic, updateProcessorClassName);

          // get configured update strategy to use for the data
          String updateStrategy;
          if (dataConfigProperties.containsKey(dataKey + ".update.strategy"))
            updateStrategy = dataConfigProperties.getProperty(dataKey + ".update.strategy");
          else
            updateStrategy = dataConfigProperties.getProperty("fallback.update.strategy", null);

          // A strategy is required only when refresh is not -1. For example, refresh=-1 with no
          // strategy configured is accepted, while refresh=300 with an unregistered strategy name
          // throws.
          if (dataUpdateConfig.canBeUpdated()) {
            if ((updateStrategy == null) || (!dataUpdateStrategyMap.containsKey(updateStrategy))) {
              String errorMsg = "can't configure update for [" + dataKey + "] => missing strategy (updateStrategy=" + updateStrategy + ")";
              throw(new IllegalStateException(errorMsg));
            }

            dataUpdateConfig.setUpdateStrategy(updateStrategy);
          }
        } else
          dataUpdateConfig = null;

        // determine correct data loader
        String dataLoader;
        // Keys without an update url do not use fallback.loader, so local-only data gets a loader
        // only when it names one itself. A named loader must still be registered, or initialize
        // throws.
        if (updateUrl == null)
          dataLoader = dataConfigProperties.getProperty(dataKey + ".loader", null);
        else if (dataConfigProperties.containsKey(dataKey + ".loader"))
          dataLoader = dataConfigProperties.getProperty(dataKey + ".loader");
        else
          dataLoader = dataConfigProperties.getProperty("fallback.loader", null);
        if (dataLoader == null)
          Log.w(TAG, "no data loader configured for [" + dataKey + "]. it's ok for local data.");
        else if (!dataLoaderMap.containsKey(dataLoader)) {
          String errorMsg = "can't configure data loader for [" + dataKey + "] => missing data loader (loader=" + dataLoader + ")";
          throw(new IllegalStateException(errorMsg));
        }

        // load remaining config
        String dataEncoding;
        // A null encoding here becomes UTF-8 inside DataConfigEntry.
        if (dataConfigProperties.containsKey(dataKey + ".encoding"))
          dataEncoding = dataConfigProperties.getProperty(dataKey + ".encoding");
        else
          dataEncoding = dataConfigProperties.getProperty("fallback.encoding", null);

        String dataWriterClassName;
        if (dataConfigProperties.containsKey(dataKey + ".writer"))
          dataWriterClassName = dataConfigProperties.getProperty(dataKey + ".writer");
        else
          dataWriterClassName = dataConfigProperties.getProperty("fallback.writer", null);
        // The writer class is only named here, not instantiated; a bad class name shows up later
        // as null from getDataWriter.
        if ((dataWriterClassName == null)) {
          String errorMsg = "can't configure writer for [" + dataKey + "] => missing writer (writer=" + dataWriterClassName + ")";
          throw(new IllegalStateException(errorMsg));
        }

        // build data config entry
        DataConfigEntry dataConfigEntry = new DataConfigEntry(dataKey, dataSource, dataUpdateConfig, dataLoader, dataEncoding, dataWriterClassName);

        // store config entry as value in config entry map
        dataConfigEntryMap.put(dataKey, dataConfigEntry);
      }
    } catch(IOException ioException) {
      Log.e(TAG, "can't load " + dataConfigFile, ioException);
    }

    Log.d(TAG, "loaded " + dataConfigEntryMap.size() + " data configuration");
  }

  public DataConfigEntry newDataConfigEntry(String dataKey, String dataSourceName, DataUpdateConfig dataUpdateConfig, String dataLoaderName, String encoding, String writerClassName)
  {
    return(new DataConfigEntry(dataKey, dataSourceName, dataUpdateConfig, dataLoaderName, encoding, writerClassName));
  }

  public DataUpdateConfig newDataUpdateConfig(String updateUrl, String name, long updateTtl, long updateRefresh, String updateProcessorClassName, Map<String, String> params)
  {
    return(new DataUpdateConfig(updateUrl, name, updateTtl, updateRefresh, false, updateProcessorClassName, params));
  }

  /**
   * Brings the dynamic entries in line with newDataConfigEntryMap in two passes under the map's
   * lock. Keys missing from the new map are removed, and their view is taken off the data source.
   * Keys not yet present are added and registered with the view name that dataViewMap gives, which
   * is null for a key it lacks. A key present in both keeps its current entry, even when the new
   * map holds a different one.
   */
  public void updateDataConfig(Map<String, DataConfigEntry> newDataConfigEntryMap, Map<String, String> dataViewMap)
  {
    synchronized(dynamicDataConfigEntryMap) {
      // first remove no longer existing data configs
      for(Iterator<Entry<String, DataConfigEntry>> iterator = dynamicDataConfigEntryMap.entrySet().iterator(); iterator.hasNext();) {
        Entry<String, DataConfigEntry> currDataConfigEntry = iterator.next();
        String currDataKey = currDataConfigEntry.getKey();

        if (!newDataConfigEntryMap.containsKey(currDataKey)) {
          Log.d(TAG, "old data config for " + currDataKey + " does not exists anymore =>  remove");
          iterator.remove();

          // remove view from corresponding data source
          currDataConfigEntry.getValue().getDataSource().removeView(currDataKey);
        } else
          Log.d(TAG, "old data config for " + currDataKey + " needs no change");
      }

      // second add new data configs
      for(Entry<String, DataConfigEntry> newEntry: newDataConfigEntryMap.entrySet()) {
        String newDataKey = newEntry.getKey();
        if (!dynamicDataConfigEntryMap.containsKey(newDataKey)) {
          Log.d(TAG, "new data config for " + newDataKey + " does currently not exists => add");
          dynamicDataConfigEntryMap.put(newDataKey, newEntry.getValue());

          // add view to corresponding data source
          newEntry.getValue().getDataSource().addView(newDataKey, dataViewMap.get(newDataKey));
        } else
          Log.d(TAG, "new data config for " + newDataKey + " needs no change");
      }
    }
  }

  /**
   * Settings for one data key. Source, loader and update strategy are held as names and resolved
   * on each call against the owning DataConfig's maps; the writer is created on first use.
   * Registered listeners with their per-listener params and the update state also live here.
   */
  public class DataConfigEntry {
    private static final String DEFAULT_ENCODING = "UTF-8";

    private String                dataKey;
    private String                dataSource;
    private DataUpdateConfig      dataUpdateConfig;
    private String                dataLoader;
    private String                encoding;
    private String                writerClassName;
    private IDataWriter           writer;
    private Map<DataManager.IDataListener, Map<String, String>> dataListenerMap;
    /**
     * -1 means never updated; shouldBeUpdated then answers true for an updatable entry.
     */
    private long                  lastUpdate = -1;
    /**
     * Set by startUpdate and cleared by setLastUpdate.
     */
    private boolean               isUpdating = false;

    public DataConfigEntry(String dataKey, String dataSource, DataUpdateConfig dataUpdateConfig, String dataLoader, String encoding, String writerClassName)
    {
      this.dataKey = dataKey;
      this.dataSource = dataSource;
      this.dataUpdateConfig = dataUpdateConfig;
      this.dataLoader = dataLoader;
      this.encoding = (encoding != null? encoding : DEFAULT_ENCODING);
      this.writerClassName = writerClassName;
      this.dataListenerMap = new HashMap<DataManager.IDataListener, Map<String, String>>();
    }

    /**
     * Returns false and keeps the existing params when the listener is already registered; params
     * may be null.
     */
    public boolean addDataListener(DataManager.IDataListener dataListener, Map<String, String> params)
    {
      synchronized(dataListenerMap) {
        if (dataListenerMap.containsKey(dataListener))
          return(false);

        dataListenerMap.put(dataListener, params);
      }

      return(true);
    }

    public boolean addDataListener(DataManager.IDataListener dataListener)
    {
      return(this.addDataListener(dataListener, null));
    }

    public String getDataKey()
    {
      return dataKey;
    }

    /**
     * Returns only the params maps, one per listener, in HashMap iteration order; listeners added
     * without params contribute null.
     */
    public List<Map<String, String>> getDataListenerValues()
    {
      List<Map<String, String>> dataListenerValues = new ArrayList<Map<String, String>>();
      for(Entry<DataManager.IDataListener, Map<String, String>> e: this.dataListenerMap.entrySet()) {
        dataListenerValues.add(e.getValue());
      }
      return(dataListenerValues);
    }

    /**
     * Null when the entry names no loader or the name is not registered.
     */
    public IDataLoader getDataLoader()
    {
      return(dataLoaderMap.get(dataLoader));
    }

    public IDataProcessor getDataProcessor()
    {
      if (dataUpdateConfig == null)
        return(null);

      return(dataUpdateConfig.getDataProcessor());
    }

    public IDataSource getDataSource()
    {
      return(dataSourceMap.get(dataSource));
    }

    public DataUpdateConfig getDataUpdateConfig()
    {
      return dataUpdateConfig;
    }

    public IDataUpdateStrategy getDataUpdateStrategy()
    {
      return dataUpdateStrategyMap.get(dataUpdateConfig.getUpdateStrategy());
    }

    /**
     * Created on first call and cached. When instantiation fails, null is returned and the next
     * call tries again, since writer stays null.
     */
    public IDataWriter getDataWriter()
    {
      if (this.writer == null)
        this.writer = getClassInstance(writerClassName, IDataWriter.class);

      return writer;
    }

    public String getEncoding()
    {
      return encoding;
    }

    public String getUrl()
    {
      if (this.dataUpdateConfig == null)
        return(null);

      return(this.dataUpdateConfig.getUrl());
    }

    public void notifyDataListeners(String dataKey, DataContainer dataContainer)
    {
      // Listeners are called while the lock is held, over a copy of the listeners, so a listener
      // may add or remove listeners on this entry in its callback.
      synchronized(dataListenerMap) {
        for(DataManager.IDataListener listener: new ArrayList<DataManager.IDataListener>(this.dataListenerMap.keySet())) {
          listener.onDataRefresh(dataKey, dataContainer);
        }
      }
    }

    public boolean removeDataListener(DataManager.IDataListener dataListener)
    {
      synchronized(dataListenerMap) {
        if (!dataListenerMap.containsKey(dataListener))
          return(false);

        dataListenerMap.remove(dataListener);
      }

      return(true);
    }

    public void setLastUpdate(long lastUpdate)
    {
      this.lastUpdate = lastUpdate;
      this.isUpdating = false;
    }

    public void setUrl(String url)
    {
      if (this.dataUpdateConfig == null)
        Log.w(TAG, "can't set data url for [" + this.dataKey + "] as it has no data update config");
      else
        this.dataUpdateConfig.setUrl(url);
    }

    /**
     * Entries without update config, or with refresh -1, never update, and dynamic entries update
     * only while at least one listener is registered. Otherwise the answer is true if the entry
     * was never updated, or if the refresh interval in seconds has passed since lastUpdate in
     * milliseconds.
     */
    public boolean shouldBeUpdated()
    {
      if ((dataUpdateConfig == null) || !dataUpdateConfig.canBeUpdated()) {
        Log.d(TAG, "skip " + dataKey + " update");
        return(false);
      }

      if (dataUpdateConfig.isUpdateDynamic()) {
        if (dataListenerMap.isEmpty()) {
          Log.d(TAG, "skip " + dataKey + " update as it is dynamic and no listener is available");
          return(false);
        }
      }

      // Example: lastUpdate=1000000 and refresh=60 give nextUpdate=1060000, so an update is due
      // once the clock passes 1060000 ms. The -1 case is tested separately below, because the sum
      // is not a real time then.
      long nextUpdate = lastUpdate + (dataUpdateConfig.getRefresh() * 1000);
      Date now = new Date();

      boolean shouldUpdate = ((this.lastUpdate == -1) || (nextUpdate < now.getTime())); 

      Log.d(TAG, "should " + dataKey + "|" + lastUpdate + "|" + dataUpdateConfig.getRefresh() + "|" + isUpdating + " be updated? " + nextUpdate + " < " + now.getTime() + " => " + shouldUpdate);

      return(shouldUpdate);
    }

    public void startUpdate()
    {
      this.isUpdating = true;
    }

    @Override
    public String toString() {
      return "DataConfigEntry: " + getDataKey();
    }
  }

  /**
   * Update settings for one data key: url and name, ttl, refresh interval in seconds, dynamic
   * flag, processor class and optional params. The strategy name is set after construction, and
   * initialize sets it only when refresh is not -1.
   */
  public class DataUpdateConfig {
    private String                url;
    private String                name;
    private long                  ttl;
    private long                  refresh;
    private boolean               updateDynamic;
    private String                updateStrategy;
    private String                updateProcessorClassName;
    private IDataProcessor        updateProcessor;
    private Map<String, String>   params;

    public DataUpdateConfig(String url, String name, long ttl, long refresh, boolean updateDynamic, String updateProcessorClassName)
    {
      this(url, name, ttl, refresh, updateDynamic, updateProcessorClassName, null);
    }

    public DataUpdateConfig(String url, String name, long ttl, long refresh, boolean updateDynamic, String updateProcessorClassName, Map<String, String> params)
    {
      this.url = url;
      this.name = name;
      this.ttl = ttl;
      this.refresh = refresh;
      this.updateDynamic = updateDynamic;
      this.updateProcessorClassName = updateProcessorClassName;
      this.params = params;
    }

    public boolean canBeUpdated()
    {
      // Example: refresh=-1, the default when neither the key nor fallback.update.refresh sets it,
      // gives false; any other value gives true.
      return(refresh != -1);
    }

    /**
     * Instantiated on first call and cached; a failed instantiation returns null and is retried on
     * the next call.
     */
    public IDataProcessor getDataProcessor()
    {
      if (updateProcessor == null)
        updateProcessor = (IDataProcessor) getClassInstance(updateProcessorClassName, IDataProcessor.class);

      return(updateProcessor);
    }

    public Map<String, String> getParams()
    {
      return(params);
    }

    public long getRefresh()
    {
      return(refresh);
    }

    public String getUpdateStrategy()
    {
      return(updateStrategy);
    }

    public String getUrl()
    {
      return(url);
    }

    public boolean isUpdateDynamic()
    {
      return(updateDynamic);
    }

    public void setUpdateStrategy(String updateStrategy)
    {
      this.updateStrategy = updateStrategy;
    }

    public void setUrl(String url)
    {
      this.url = url;
    }
  }
}
