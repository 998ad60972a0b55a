package com.pelrivo.android.library.data.processor;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataContainer;

/**
 * Turns the loaded bytes of an entry into a data container.
 */
public interface IDataProcessor
{
  /**
   * The rows come back as plain BaseDataObjects holding the raw values.
   */
  DataContainer<BaseDataObject> process(DataConfig.DataConfigEntry dataConfigEntry, byte[] data);
}
