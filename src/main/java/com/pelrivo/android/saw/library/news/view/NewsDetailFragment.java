/*
 * Shows one news item in detail. The item arrives through onSetData, which may happen before or
 * after the view exists, so displayNews runs both from onCreateView and when the fragment becomes
 * visible, and whichever comes later fills the views. Becoming visible also sets the activity
 * header and sends screen and page-load tracking. The share button passes the item's title and
 * plain details to ShareHelper.
 */
package com.pelrivo.android.saw.library.news.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import text.StringUtils;

import app.navigation.DataReceiver;
import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.util.ShareHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.news.data.NewsDataObject;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;
import com.squareup.picasso.Picasso;

public class NewsDetailFragment extends Fragment implements DataReceiver, FragmentDataReceiver {


    private static String TAG = NewsDetailFragment.class.getName();

    /**
     * Set in onCreateView from the inflater's context.
     */
    Context mContext;

    TextView title, details, dateTime, copyright;
    ImageView image;
    ViewGroup news_details_image_box;
    ViewGroup news_listitem_container, news_details_image_text_container;
    private NewsDataObject newsDataObject;

    public NewsDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds every view field first and then calls displayNews, which does nothing if onSetData has
     * not yet supplied an item.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(ResourceIds.layout.fragment_news_details, container, false);
        mContext = inflater.getContext();
        title = (TextView) v.findViewById(ResourceIds.id.news_details_title);
        details = (TextView) v.findViewById(ResourceIds.id.news_details_details);
        dateTime = (TextView) v.findViewById(ResourceIds.id.news_details_date_time);
        copyright = (TextView) v.findViewById(ResourceIds.id.news_details_image_text);
        image = (ImageView) v.findViewById(ResourceIds.id.news_details_image);
        news_details_image_box = (ViewGroup) v.findViewById(ResourceIds.id.news_details_image_box);
        news_listitem_container = (ViewGroup) v.findViewById(ResourceIds.id.news_listitem_container);
        news_details_image_text_container = (ViewGroup) v.findViewById(ResourceIds.id.news_details_image_text_container);
        v.findViewById(ResourceIds.id.news_details_share_btn).setBackgroundResource(Application.getResourceHelper().getShareIcon());

        v.findViewById(ResourceIds.id.news_details_share_btn).setOnClickListener(onShareClick);

        displayNews();

        return v;
    }


    /**
     * Dereferences the view fields, so it may only run after onCreateView. The callers here either
     * are onCreateView or check getView first.
     */
    void displayNews(){

        if(newsDataObject != null){
            title.setText(Html.fromHtml(newsDataObject.getTitle()));
            // On the EgoFM channel the HTML body is preferred when it is non-empty; in every other
            // case the plain details text is shown.
            if(getActivity() != null && ChannelHelper.isEgoFM(getActivity()) && StringUtils.isNotEmpty(newsDataObject.getHTML())){
                details.setText(Html.fromHtml(newsDataObject.getHTML()));
            }else{
                details.setText(Html.fromHtml(newsDataObject.getDetails()));
            }
            // The SAW channel shows date and time, for example "01.02.2024" and "14:30" joined by
            // the dot_separated resource, while other channels show only the date.
            dateTime.setText(ChannelHelper.isSAW(getActivity()) ? newsDataObject.getDateTime() : newsDataObject.getDate());

            if(StringUtils.isEmpty(newsDataObject.getImageUrl())){

                news_details_image_box.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
            }else {

                news_details_image_box.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);
                // Picasso shows the same fallback drawable while loading and on failure, and fit
                // scales the image to the view's measured size.
                Picasso.get().load(newsDataObject.getImageUrl()).placeholder(ResourceIds.drawable.fallback_news_detail).error(ResourceIds.drawable.fallback_news_detail).fit().into(image);
                if (newsDataObject.hasCopyright())
                {
                    news_details_image_text_container.setVisibility(View.VISIBLE);
                    copyright.setVisibility(View.VISIBLE);

                    copyright.setText(newsDataObject.getCopyright());
                }
                else
                {
                    news_details_image_text_container.setVisibility(View.GONE);
                    copyright.setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    public void onSetData(Object... data) {
        // Expects a NewsDataObject as the first argument. A different type throws
        // ClassCastException, and an empty array throws ArrayIndexOutOfBoundsException.
        newsDataObject = (NewsDataObject) data[0];
    }

    @Override
    public void onVisibilityChange( boolean isVisible) {
        if (isVisible) {

            // Before the view exists, onCreateView will display the item instead.
            if (this.getView() != null) {
                displayNews();
            }

            if(getActivity() != null){

                // On MusikWelt the header becomes "Musiknews - " plus the current player item's
                // name. Any exception, for example when the player has no data object, is logged
                // and leaves the header unchanged.
                if(ChannelHelper.isMusikWelt(getActivity())){
                    try {

                        ((MainActivityBase)getActivity()).setHeaderTitle((ChannelHelper.isMusikWelt(getContext()) ? "Musiknews - " : "")  + Player.getInstance().dataObject().getName());
                    }catch (Exception e){
                        com.pelrivo.android.library.util.Log.e(TAG, e.getMessage());
                    }
                }else{
                    ((MainActivityBase)getActivity()).setHeaderTitle(((MainActivityBase)getActivity()).getTabManagerHelper().getTabTitle(((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName()));
                }
            }

            // Tracks the screen as "<tab>::detail::<title>" and the page load as "<tab>-article"
            // with the item's "did" id. This casts the activity to MainActivityBase.
            if(newsDataObject != null){
                final String currentTab = ((MainActivityBase)getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
                TrackingHelper.getInstance(getContext()).trackScreen(getContext(), currentTab +"::detail::"+newsDataObject.getTitle(), "Nachrichtenmeldung");
                TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), currentTab +"-article", newsDataObject.getId());
            }

        }
    }

    View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share click does nothing until onSetData has supplied an item.
            if (getActivity() != null && newsDataObject != null) {
                // Shares the plain details, not the HTML body, even on channels that display the
                // HTML.
                ShareHelper.shareIt(getActivity(),
                        new ShareHelper.ShareDTO(newsDataObject.getTitle(), newsDataObject.getDetails()));
            }
        }
    };

}
