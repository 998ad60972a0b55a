/*
 * Adjusts the inherited update strategy for types that begin with "podcast_": their type becomes
 * "podcast" and their sub-type is the rest of the text. Every other type goes to the parent class.
 * Data is read through the application's data manager.
 */
package com.pelrivo.android.saw.library.data.update.strategy;

import text.StringUtils;

import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.data.update.strategy.impl.KonsoleLabsDataUpdateStrategy1;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.saw.library.Application;

public class DataUpdateStrategy extends KonsoleLabsDataUpdateStrategy1 {

    private static final String TAG = DataUpdateStrategy.class.getSimpleName();

    @Override
    protected DataManager getDataManager() {

        return Application.getDataManager();
    }
    @Override
    protected String getSubTyp(String typ) {
        Log.d(TAG, "getSubTyp: "+typ);
        String subTyp;
        if(StringUtils.startsWith(typ, "podcast_")){
            subTyp = typ.replace("podcast_", "");
        } else{
            subTyp = super.getSubTyp(typ);
        }
        return subTyp;
    }

    @Override
    protected String getTyp(String fullTyp){
        Log.d(TAG, "getTyp: "+fullTyp);
        String typ;
        if(StringUtils.startsWith(fullTyp, "podcast_")){
            typ = "podcast";
        } else{
            typ = super.getTyp(fullTyp);
        }
        return typ;
    }

}
