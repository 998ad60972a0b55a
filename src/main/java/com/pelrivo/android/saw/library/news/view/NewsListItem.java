/*
 * Renders one row of the news list for NewsFragment. getView reuses or inflates the row layout,
 * tints its background with the current player item's foreground colour, and fills the title,
 * details, optional image and date. It also wires a share button that shares the item's title and
 * details. The isNews flag, set by the fragment for the "news" tab, decides together with the
 * channel whether the time is shown as well as the date.
 */
package com.pelrivo.android.saw.library.news.view;

import text.StringUtils;

import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.ShareHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.news.data.NewsDataObject;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.squareup.picasso.Picasso;

public class NewsListItem implements IListItem {
    private static final String TAG = NewsListItem.class.getSimpleName();

    private LayoutInflater inflater;
    private NewsDataObject newsDataObject;
    /**
     * True when the row was created for the "news" tab.
     */
    private final boolean isNews;

    NewsListItem(LayoutInflater inflater, NewsDataObject newsDataObject, boolean isNews) {
        this.isNews = isNews;
        this.inflater = inflater;
        this.newsDataObject = newsDataObject;
    }

    NewsDataObject getNewsDataObject() {
        return newsDataObject;
    }

    @Override
    public int getViewType() {
        // Every news row reports type 0, so the adapter may hand back any earlier news row as
        // convertView.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public View getView(View convertView, int position) {
        // A recycled view is reused only if it carries a tag; otherwise a fresh row is inflated
        // without a parent.
        if (convertView == null || convertView.getTag() == null) {
            convertView = this.inflater.inflate(ResourceIds.layout.listitem_news, null);
        }
        // 0 means no tint. It stays 0 when the resource helper, the player, its data object or its
        // key is missing, or when the lookup throws, which is only logged.
        int foregroundColor = 0;

        try {
            if (Application.getResourceHelper() != null && Player.getInstance() != null && Player.getInstance().dataObject() != null
                    && Player.getInstance().dataObject().getKey() != null) {
                foregroundColor = Application.getResourceHelper().getForegroundColor(inflater.getContext(), Player.getInstance().dataObject().getKey());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        if (foregroundColor != 0 && !ChannelHelper.isEgoFM(convertView.getContext())) {
            // On EgoFM the layout's own background colour is kept. Otherwise the container
            // background must be a GradientDrawable for this cast to succeed.
            GradientDrawable bgShape = (GradientDrawable) convertView.findViewById(ResourceIds.id.news_listitem_container).getBackground();
            bgShape.setColor(foregroundColor);

        }

        ((TextView) convertView.findViewById(ResourceIds.id.news_listitem_title)).setText(Html.fromHtml(newsDataObject.getTitle()));
        ((TextView) convertView.findViewById(ResourceIds.id.news_listitem_details)).setText(Html.fromHtml(newsDataObject.getDetails()));

        if(StringUtils.isEmpty(newsDataObject.getImageUrl())){
            convertView.findViewById(ResourceIds.id.news_listitem_image).setVisibility(View.GONE);
        }else {

            convertView.findViewById(ResourceIds.id.news_listitem_image).setVisibility(View.VISIBLE);
            if (StringUtils.isNotEmpty(newsDataObject.getImageUrl())) {
                Picasso.get().load(newsDataObject.getImageUrl()).placeholder(ResourceIds.drawable.fallback_news_image).error(ResourceIds.drawable.fallback_news_image).fit().into((ImageView) convertView.findViewById(ResourceIds.id.news_listitem_image));
            }
        }
        ((TextView) convertView.findViewById(ResourceIds.id.news_listitem_date_time)).setText(ChannelHelper.isSAW(inflater.getContext()) || (ChannelHelper.isRockland(inflater.getContext()) && isNews) ? newsDataObject.getDateTime() : newsDataObject.getDate());

        if (Player.getInstance().dataObject() != null) {
            // The icons are set only while the player has a data object; otherwise a reused row
            // keeps its previous icons.
            convertView.findViewById(ResourceIds.id.news_listitem_date_time_icon).setBackgroundResource(Application.getResourceHelper().getDateTimeIcon());
            convertView.findViewById(ResourceIds.id.news_listitem_share_btn).setBackgroundResource(Application.getResourceHelper().getShareIcon());
        }
        convertView.findViewById(ResourceIds.id.news_listitem_share_btn).setOnClickListener(onShareClick);


        return convertView;
    }

    private View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Casts the inflater's context to MainActivityBase, which holds because NewsFragment
            // builds rows with the activity's own inflater.
            ShareHelper.shareIt((MainActivityBase)inflater.getContext(),
                    new ShareHelper.ShareDTO(newsDataObject.getTitle(), newsDataObject.getDetails()));
        }
    };


}
