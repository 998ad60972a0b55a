package com.pelrivo.android.saw.library.data.update.strategy;

import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.update.strategy.impl.KonsoleLabsDataUpdateStrategy1;

/**
 * Test double of the app's DataUpdateStrategy, under its name so that the assets data config
 * finds it, while the real one can't compile: it asks saw.library.Application, not built yet,
 * for the DataManager; this one hands over the test's. Delete it when
 * saw/library/data/update/strategy/DataUpdateStrategy.java leaves the exclusion list.
 */
public class DataUpdateStrategy extends KonsoleLabsDataUpdateStrategy1 {
    public static DataManager dataManager;

    @Override
    protected DataManager getDataManager() {
        return dataManager;
    }
}
