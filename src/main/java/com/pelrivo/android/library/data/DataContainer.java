package com.pelrivo.android.library.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of one data update: its state, the meta data of the response (typ, subtyp, ver,
 * minver, del, eof...) and the data objects it carried.
 */
public class DataContainer<T>
{
  public enum DataState
  {
    NEW,
    /**
     * JsonDataProcessor gives UPTODATE for a response with no rows, no del and no minver.
     */
    UPTODATE,
    ERROR
  }

  private DataState             dataState;
  private Map<String, String>   metaData;
  private List<T>               data;

  public DataContainer(DataState dataState)
  {
    this(dataState, null, null);
  }

  public DataContainer(DataState dataState, Map<String, String> metaData, List<T> data)
  {
    this.dataState = dataState;
    // The given map and list are kept, not copied; null ones become empty, so the getters never
    // return null.
    this.metaData = (metaData != null? metaData : new HashMap<String, String>());
    this.data = (data != null? data : new ArrayList<T>());
  }

  public List<T> getData()
  {
    return(data);
  }

  public DataState getDataState()
  {
    return(dataState);
  }

  public Map<String, String> getMetaData()
  {
    return(metaData);
  }

  public String getMetaDataValue(String key)
  {
    return(metaData.get(key));
  }
}
