package com.pelrivo.android.library.data.loader;

import com.pelrivo.android.library.data.DataConfig;

import java.util.Map;

/**
 * Loads the raw data of an entry from its url; the url params replace their placeholders (such as
 * "{ver}") in the url. The result goes to the listener, on the loader's thread.
 */
public interface IDataLoader
{
  interface IDataLoaderListener
  {
    void dataLoadSuccess(DataConfig.DataConfigEntry dataConfigEntry, byte[] data);

    void dataLoadError(DataConfig.DataConfigEntry dataConfigEntry);

    void dataLoadSkipped(DataConfig.DataConfigEntry dataConfigEntry);
  }

  /**
   * immediately asks for the load to start at once rather than after queued loads; the listener
   * learns of success, error or a skipped load.
   */
  void load(IDataLoaderListener dataLoaderListener, DataConfig.DataConfigEntry dataConfigEntry, Map<String, String> urlParams, boolean immediately);
}
