package com.pelrivo.android.library.data.update.strategy;

import com.pelrivo.android.library.data.DataConfig;

import java.util.Map;

/**
 * Brings the stored data of an entry up to date.
 */
public interface IDataUpdateStrategy
{
  void updateData(DataConfig.DataConfigEntry dataConfigEntry, Map<String, String> meta, boolean immediately);
}
