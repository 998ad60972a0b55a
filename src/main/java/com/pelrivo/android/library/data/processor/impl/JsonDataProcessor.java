package com.pelrivo.android.library.data.processor.impl;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.processor.IDataProcessor;
import com.pelrivo.android.library.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON response: its array "data" holds the rows (each value becomes a row value, a
 * nested object or array its JSON text), every other member is meta data (typ, subtyp, ver,
 * minver, del, eof...). A response without rows and without deletes is up to date.
 */
public class JsonDataProcessor implements IDataProcessor
{
  private static final String TAG = "JsonDataProcessor";

  @Override
  public DataContainer<BaseDataObject> process(DataConfig.DataConfigEntry dataConfigEntry, byte[] data)
  {
    try {
      // An unknown encoding name is caught below and gives an ERROR container.
      JSONObject json = new JSONObject(new String(data, dataConfigEntry.getEncoding()));
      Map<String, String> metaData = new HashMap<String, String>();
      List<BaseDataObject> list = new ArrayList<BaseDataObject>();

      for(Iterator<String> keys = json.keys(); keys.hasNext();) {
        String key = keys.next();
        // Non-string meta values keep their JSON text, e.g. the number 3 becomes "3".
        if (!"data".equals(key))
          metaData.put(key, json.get(key).toString());
      }

      // A missing or non-array "data" counts as no rows.
      JSONArray rows = json.optJSONArray("data");
      for(int i = 0; (rows != null) && (i < rows.length()); i++) {
        // A non-object element throws here and turns the whole response into ERROR.
        JSONObject row = rows.getJSONObject(i);
        Map<String, String> values = new HashMap<String, String>();
        for(Iterator<String> keys = row.keys(); keys.hasNext();) {
          String key = keys.next();
          // JSON nulls are left out, so getValue gives null for them as for absent keys.
          if (!row.isNull(key))
            values.put(key, row.get(key).toString());
        }
        list.add(new BaseDataObject(values.get("did"), null, null, values));
      }

      // Rows, a del or a minver make the response NEW; e.g. {"ver":"3"} alone is UPTODATE.
      boolean upToDate = list.isEmpty() && !metaData.containsKey("del") && !metaData.containsKey("minver");
      return(new DataContainer<BaseDataObject>(upToDate? DataContainer.DataState.UPTODATE : DataContainer.DataState.NEW, metaData, list));
    } catch(JSONException | UnsupportedEncodingException exception) {
      // The ERROR container carries no rows and no meta data.
      Log.w(TAG, "can't process data of " + dataConfigEntry.getDataKey(), exception);
      return(new DataContainer<BaseDataObject>(DataContainer.DataState.ERROR));
    }
  }
}
