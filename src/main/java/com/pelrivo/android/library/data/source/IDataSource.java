package com.pelrivo.android.library.data.source;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * A store of data rows (each a map of column values), read through views named by data key.
 */
public interface IDataSource
{
  /**
   * Call first: the other methods work on what it sets up.
   */
  void initialize(Context context, String configFile);

  /**
   * Replaces any view already stored under the key.
   */
  void addView(String key, String viewSql);

  void removeView(String key);

  /**
   * Rows of the view whose columns equal the query values (a null query gives all rows).
   */
  List<Map<String, String>> getData(String view, Map<String, String> query);

  /**
   * Runs SQL whose ? placeholders are bound to args in order.
   */
  List<Map<String, String>> getDataByRawQuery(String query, String[] args);

  void close();
}
