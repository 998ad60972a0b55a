package com.pelrivo.android.library.data.writer;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.source.IDataSource;

import java.util.List;
import java.util.Map;

/**
 * Writes the data objects of an entry into its data source, or deletes them; each returns the
 * number of rows.
 */
public interface IDataWriter<S extends IDataSource, T extends BaseDataObject>
{
  long write(S dataSource, DataConfig.DataConfigEntry dataConfigEntry, List<T> list);

  /**
   * Deletes the stored rows of one object.
   */
  long delete(S dataSource, DataConfig.DataConfigEntry dataConfigEntry, T object);

  /**
   * Deletes the rows the condition map selects.
   */
  long delete(S dataSource, DataConfig.DataConfigEntry dataConfigEntry, Map<String, String> conditionMap);
}
