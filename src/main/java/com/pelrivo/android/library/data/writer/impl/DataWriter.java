/*
 * Stores BaseDataObject lists in the "data" table of a DbDataSource and deletes rows from it by
 * condition map. The table name is fixed, whatever config entry is passed.
 */
package com.pelrivo.android.library.data.writer.impl;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataConfig;
import com.pelrivo.android.library.data.source.impl.DbDataSource;
import com.pelrivo.android.library.data.writer.IDataWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataWriter implements IDataWriter<DbDataSource, BaseDataObject>
{
	@Override
	public long write(DbDataSource dataSource, DataConfig.DataConfigEntry dataConfigEntry, List<BaseDataObject> list)
	{
		long result = 0;
		
		List<Map<String, String>> values = new ArrayList<Map<String,String>>();
		// Each object's value map becomes one row in the batch insert-or-update.
		for (BaseDataObject obj : list)
		{
			values.add(obj.getValues());
		}
		
		result += dataSource.insertOrUpdateBatchData("data", values);
		
		return (int)result;
	}

	@Override
	public long delete(DbDataSource dataSource, DataConfig.DataConfigEntry dataConfigEntry, BaseDataObject object)
	{
		return 0;
	}

	@Override
	public long delete(DbDataSource dataSource, DataConfig.DataConfigEntry dataConfigEntry, Map<String, String> conditionMap)
	{
		// Condition keys such as _LT_ver or _IN_did are passed unchanged to the data source, which
		// decides how to apply them.
		return dataSource.deleteData("data", conditionMap);
	}
}
