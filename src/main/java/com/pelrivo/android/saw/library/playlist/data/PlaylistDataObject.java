/*
 * Wraps one playlist entry's key-value data, built either from a PlaylistDataResponse or by
 * copying a stored BaseDataObject whose "data" value holds JSON. Both constructors leave values
 * under fixed keys, such as "tid", "st", "cover", "isInFuture" and "is_favourite", which the
 * getters read back. Two entries are equal when their "tid" values are equal, and that is what
 * lets List.contains find a favourite by title id. The favourite flag lives only in this object's
 * values, and toggleFavourite changes it without storing anything.
 */
package com.pelrivo.android.saw.library.playlist.data;

import text.StringUtils;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.util.requests.playlist.response.PlaylistDataResponse;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDataObject extends BaseDataObject {
    private static final String TAG = PlaylistDataObject.class.getSimpleName();

    public PlaylistDataObject(PlaylistDataResponse response, List<PlaylistDataObject> currentFavourites){
        // Parent and children are null; the first argument is the id slot, which the copy
        // constructor fills from getId().
        super(response.getI(), null, null, response.getValues());
        // contains uses equals, so the entry is marked "1" when any favourite has the same "tid".
        // For example, favourites with tids A and B and a response with tid B give "1". With a
        // null list no flag is added, so isFavourite returns false.
        if(currentFavourites != null){
          addValue("is_favourite", (currentFavourites.contains(this)) ? "1" : "0");
        }
    }

    public PlaylistDataObject(BaseDataObject dataObject) {
        super(dataObject.getId(), dataObject.getParent(), dataObject.getChildren(), dataObject.getValues());

        // Copies chosen fields out of the JSON in "data", renaming "s" to "sort" and "in_future"
        // to "isInFuture". When "in_future" is missing, "isInFuture" is set to "0". On a
        // JSONException, any fields added before it stay and the rest are skipped.
        String str = getValue("data");
        if(StringUtils.isNotEmpty(str)){
            try {
                JSONObject jsonObject = new JSONObject(str);

                if (jsonObject.has("tid")) {
                    addValue("tid", jsonObject.getString("tid"));
                }

                if (jsonObject.has("st")) {
                    addValue("st", jsonObject.getString("st"));
                }

                if (jsonObject.has("cover")) {
                    addValue("cover", jsonObject.getString("cover"));
                }

                if (jsonObject.has("s")) {
                    addValue("sort", jsonObject.getString("s"));
                }

                if(jsonObject.has("in_future")){
                    addValue("isInFuture", jsonObject.getString("in_future"));
                }else{
                    addValue("isInFuture", "0");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "can't convert: " + str);
            }
        }
    }

    @Override
    public boolean equals(Object object){
        if(object != null && object instanceof PlaylistDataObject) {
            return this.getTitleId().equals(((PlaylistDataObject)object).getTitleId());
        }else{
            return false;
        }
    }

    public String getArtist(){
        return this.getValue("k1");
    }

    public String getCoverUrl(Context context){
        String url = DataHelper.getSingleData(Application.getDataManager().getData("config", "coverUrl", null, ConfigDataObject.class), "k2", "");
        // Fills the configured template. For example, "x?{para}" with tid 42 becomes
        // "x?tid=42&w=320". An empty template gives an empty result.
        return url.replace("{para}", "tid=" + this.getTitleId() + "&w=320");
    }

    public String getStart(){
        return this.getValue("st");
    }

    public String getTitle(){
        return this.getValue("k2");
    }

    public String getTitleId(){
        return this.getValue("tid");
    }

    public boolean hasCover(){
        return "1".equals(this.getValue("cover"));
    }

    public boolean isFavourite(){
        String tag = this.getValue("is_favourite");
        return StringUtils.isNotEmpty(tag) && tag.equals("1");
    }

    public boolean isInFuture(){
        return "1".equalsIgnoreCase(this.getValue("isInFuture"));
    }

    @Override
    public String toString(){
        return this.getArtist() + " : " + this.getTitle();
    }

    public boolean toggleFavourite(){
        if(isFavourite()){
            addValue("is_favourite", "0");
            return false;
        }else{
            addValue("is_favourite", "1");
            return true;
        }
    }
}
