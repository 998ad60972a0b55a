/*
 * Fetches remote data for a config entry and stores it, tracking a version number per typ/subtyp
 * pair. updateData resolves typ and subtyp, looks up the stored version through the DataManager's
 * "version" data, and hands the entry's loader a placeholder map with this object as listener. The
 * loader then calls dataLoadSuccess, dataLoadError or dataLoadSkipped. On success with an "eof"
 * marker, old and listed entries are deleted, the new list is written and the new version is
 * recorded. Only dataLoadSuccess sets the last update time and notifies the entry's listeners.
 * Subclasses must supply getDataManager.
 */
package com.pelrivo.android.library.data.update.strategy.impl;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.VersionDataObject;
import com.pelrivo.android.library.data.loader.IDataLoader;
import com.pelrivo.android.library.data.update.strategy.IDataUpdateStrategy;
import com.pelrivo.android.library.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KonsoleLabsDataUpdateStrategy1 implements IDataUpdateStrategy, IDataLoader.IDataLoaderListener
{
	private static final String TAG = KonsoleLabsDataUpdateStrategy1.class.getSimpleName();

	@Override
	public void updateData(DataConfig.DataConfigEntry dataConfigEntry, Map<String, String> meta, boolean immediately)
	{
		String typ;
		// A "typ" value in meta takes priority; otherwise getTyp decides, which by default returns
		// the data key itself.
		if (meta != null && meta.containsKey("typ"))
		{
			typ = meta.get("typ");
		}
		else
		{
			typ = getTyp(dataConfigEntry.getDataKey());
		}
		
		String subTyp;
		// Same rule for subtyp, whose default from getSubTyp is the empty string.
		if (meta != null && meta.containsKey("subtyp"))
		{
			subTyp = meta.get("subtyp");
		}
		else
		{
			subTyp = getSubTyp(dataConfigEntry.getDataKey());
		}
		
		Log.d(TAG, "get version info for typ/subtyp = " + typ + "/" + subTyp);
		
		Map<String, String> queryParam = new HashMap<String, String>();
		queryParam.put("typ", typ);
		queryParam.put("subtyp", subTyp);
		// Version rows are matched on both typ and subtyp, and each element is cast to
		// VersionDataObject below.
		List<?> versionList = getDataManager().getData("version", queryParam, VersionDataObject.class);
		
		String ver = null;
		if (versionList != null && !versionList.isEmpty())
		{
			// Several matching rows are tolerated; only the first one's version is used.
			if (versionList.size() > 1)
			{
				Log.w(TAG, "more than one version entry for " + dataConfigEntry.getDataKey() + " found (" + versionList.size() + ") => use first one in list");
			}
			VersionDataObject versionDataObject = (VersionDataObject) versionList.get(0);
			ver = versionDataObject.getVersion();
		}
		
		Map<String, String> map = new HashMap<String, String>();
		// {subtyp} is only filled in when the caller passed subtyp in meta, not when it came from
		// getSubTyp.
		if (meta != null && meta.containsKey("subtyp"))
		{
			map.put("{subtyp}", subTyp);
		}
		// The loader always gets a {ver} value: with no stored row it is "0", and with a stored
		// version "17" it is "17".
		map.put("{ver}", ver == null ? "0" : ver);
		
		// Passing this as listener routes the load result back into dataLoadSuccess, dataLoadError
		// or dataLoadSkipped.
		dataConfigEntry.getDataLoader().load(this, dataConfigEntry, map, immediately);
	}

	@Override
	public void dataLoadSuccess(DataConfig.DataConfigEntry dataConfigEntry, byte[] data)
	{
		DataContainer dataContainer = null;
		// With null or empty data nothing is processed, so dataContainer stays null and becomes an
		// ERROR container further down.
		if (data != null && data.length > 0)
		{
			dataContainer = dataConfigEntry.getDataProcessor().process(dataConfigEntry, data);
			// An UPTODATE result writes nothing, but still updates the last update time and
			// notifies listeners.
			if (DataContainer.DataState.UPTODATE.equals(dataContainer.getDataState()))
			{
				Log.d(TAG, "data up to date");
			}
			else
			{
				// Without "eof" nothing is deleted or written; listeners still receive the
				// processed container.
				if (dataContainer.getMetaData().containsKey("eof"))
				{
					List<?> list = dataContainer.getData();
					
					// Both deletes run before the write, so rows inserted from this batch are not
					// caught by the minver or del filters.
					if (dataContainer.getMetaData().containsKey("minver"))
					{
						// delete data older than minver
						Map<String, String> filter = new HashMap<String, String>();
						filter.put("_LT_ver", dataContainer.getMetaDataValue("minver"));	// delete all entries with ver less than minver
						filter.put("_EQ_typ", dataContainer.getMetaDataValue("typ"));		// compare type
						filter.put("_EQ_subtyp", dataContainer.getMetaDataValue("subtyp") == null ? "" : dataContainer.getMetaDataValue("subtyp"));	// compare subtype if present (but otherwise use ensure subtype value is not null)
						
						// delete data by filter
						dataConfigEntry.getDataWriter().delete(dataConfigEntry.getDataSource(), dataConfigEntry, filter);
					}
					
					if (dataContainer.getMetaData().containsKey("del"))
					{
						Map<String, String> filter = new HashMap<String, String>();
						// The del value has brackets and double quotes stripped, so ["a","b"]
						// becomes a,b for the _IN_did filter.
						filter.put("_IN_did", dataContainer.getMetaDataValue("del").replace("[", "").replace("]", "").replaceAll("\"", ""));
						filter.put("_EQ_typ", dataContainer.getMetaDataValue("typ"));		// compare type
						filter.put("_EQ_subtyp", dataContainer.getMetaDataValue("subtyp") != null ? dataContainer.getMetaDataValue("subtyp") : "");	// compare subtype if present (but otherwise use ensure subtype value is not null)
						
						// delete data by filter
						dataConfigEntry.getDataWriter().delete(dataConfigEntry.getDataSource(), dataConfigEntry, filter);
					}

					// An empty or null list skips the write.
					if (list != null && list.size() > 0)
					{
						dataConfigEntry.getDataWriter().write(dataConfigEntry.getDataSource(), dataConfigEntry, list);
					}
					
					// The version is written through the "version" entry's own writer and data
					// source, so the next updateData call reads it back as {ver}.
					if (dataContainer.getMetaData().containsKey("ver"))
					{
						// store new version for typ / subtyp
						DataConfig.DataConfigEntry dataConfigEntryVersion = getDataManager().getDataConfigEntry("version");
						
						BaseDataObject dataObject = new BaseDataObject();
						dataObject.addValue("typ", dataContainer.getMetaDataValue("typ"));
						dataObject.addValue("subtyp", dataContainer.getMetaDataValue("subtyp"));	// can be null
						dataObject.addValue("ver", dataContainer.getMetaDataValue("ver"));
						
						dataConfigEntryVersion.getDataWriter().write(dataConfigEntryVersion.getDataSource(), dataConfigEntryVersion, Arrays.asList(dataObject));
					}
				}
				else
				{
					Log.w(TAG, "eof not found => do data load again");
				}
			}
		}
		
		// No data means listeners get an ERROR container rather than null.
		if (dataContainer == null)
		{
			dataContainer = new DataContainer<Object>(DataContainer.DataState.ERROR);
		}
		
		// update last update
		dataConfigEntry.setLastUpdate((new Date()).getTime());
		
		// notify listeners
		dataConfigEntry.notifyDataListeners(dataConfigEntry.getDataKey(), dataContainer);
	}

	@Override
	public void dataLoadError(DataConfig.DataConfigEntry dataConfigEntry)
	{
		// Errors are only logged; listeners are not notified and the last update time is left
		// unchanged.
		Log.w(TAG, "dataLoadError (" + dataConfigEntry.getUrl() + ")");
	}

	@Override
	public void dataLoadSkipped(DataConfig.DataConfigEntry dataConfigEntry)
	{
		// A skipped load is likewise only logged.
		Log.d(TAG, "dataLoadSkipped (" + dataConfigEntry.getUrl() + ")");
	}

	/**
	 * Default subtyp is empty; subclasses override to derive one from the data key.
	 */
	protected String getSubTyp(String dataKey)
	{
		return "";
	}

	/**
	 * Default typ is the data key unchanged.
	 */
	protected String getTyp(String dataKey)
	{
		return dataKey;
	}
	
	/*
	 * ------- methods to override -------
	 */
	
	protected abstract DataManager getDataManager();
}
