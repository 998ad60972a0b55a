/*
 * Renders one podcast as a list row that shows its name and cover image. getView reuses a row
 * through a view holder stored in the view's tag. It tints the container and the optional border
 * strips with the foreground color of the item the player currently holds, and loads the cover
 * with Picasso. The border flags come from the caller, which knows where the row sits in its list.
 */
package com.pelrivo.android.saw.library.podcast.view;

import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastDataObject;
import com.pelrivo.android.saw.library.util.RoundedImageTransformation;
import com.squareup.picasso.Picasso;

public class PodcastListItem implements IListItem {
	
	private static String TAG = "PodcastListItem";
	
	private LayoutInflater inflater;
	private PodcastDataObject podcastDO;
	/**
	 * Overwritten by each getView call with the holder of the row being bound.
	 */
	private PodcastListItemViewHolder viewHolder;
	
	private boolean showTopBorder = false;
	private boolean showBottomBorder = false; 

	public PodcastListItem(LayoutInflater inflater, PodcastDataObject podcastDO, boolean showTopBorder, boolean showBottomBorder) {
		this.inflater = inflater;
		this.podcastDO = podcastDO;
		this.showTopBorder = showTopBorder;
		this.showBottomBorder = showBottomBorder;
	}

	@Override
	public int getViewType() {
		// A fixed view type of 0 for every podcast row.
		return 0;
	}

	@Override
	public View getView(View convertView, int position) {
		// With no view to recycle, the layout is inflated and its children are cached in a holder
		// saved as the tag; a recycled view hands that holder back.
		if (convertView == null) {
			convertView = inflater.inflate(ResourceIds.layout.listitem_podcast, null);
			viewHolder = new PodcastListItemViewHolder();
			viewHolder.cover = (ImageView) convertView.findViewById(ResourceIds.id.podcast_listitem_cover);
			viewHolder.title = (TextView) convertView.findViewById(ResourceIds.id.podcast_listitem_title);
			viewHolder.newIndicator = (ImageView) convertView.findViewById(ResourceIds.id.podcast_listitem_new_indicator);
            convertView.setTag(viewHolder);
		} else{
            viewHolder = (PodcastListItemViewHolder) convertView.getTag();
        }
		
		// Stays zero when the helper, the player, its current item or that item's key is missing,
		// or when the lookup throws. The exception is only logged, and the container background is
		// then left untouched.
		int color = 0;
		try {
			if (
						Application.getResourceHelper() != null &&
						Player.getInstance() != null &&
						Player.getInstance().dataObject() != null &&
						Player.getInstance().dataObject().getKey() != null
					) {
				color = Application.getResourceHelper().getForegroundColor(inflater.getContext(), Player.getInstance().dataObject().getKey());
			}
		} 
		catch (Exception e)
		{
			android.util.Log.e(TAG, e.getMessage());
		}
		if (color != 0) {
			convertView.findViewById(ResourceIds.id.podcast_listitem_container).setBackgroundColor(color);			
		}
		
		View topBorder =  convertView.findViewById(ResourceIds.id.podcast_listitem_top_border);
		// Borders are shown or hidden on each bind because a recycled row may carry the other
		// setting. Shown borders take the same color, zero included.
		if (showTopBorder)
		{
			topBorder.setVisibility(View.VISIBLE);
			((GradientDrawable)topBorder.getBackground()).setColor(color);
		}
		else
		{
			topBorder.setVisibility(View.GONE);
		}
		View bottomBorder = convertView.findViewById(ResourceIds.id.podcast_listitem_bottom_border);
		if (showBottomBorder)
		{
			bottomBorder.setVisibility(View.VISIBLE);
			((GradientDrawable)bottomBorder.getBackground()).setColor(color);
		}
		else
		{
			bottomBorder.setVisibility(View.GONE);
		}
		
        viewHolder.title.setText(podcastDO.getName());
        // The cover loads from the big image URL, with the fallback cover as placeholder and error. The
        // image is drawn with rounded corners at a factor of 0.04.
        Picasso
            .get()
            .load(podcastDO.getBigImage())
            .placeholder(
            		Application.getResourceHelper().getFallbackPodcastCover(
            			inflater.getContext()
            		)
            )
            .error(
            		Application.getResourceHelper().getFallbackPodcastCover(
            			inflater.getContext()
            		)
            )
            .fit()
            .transform(
            		new RoundedImageTransformation(0.04f)
            )
            .into(
            		viewHolder.cover
            );
        
		return convertView;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

    /**
     * Caches the cover, title and indicator views found at inflation time.
     */
    public static class PodcastListItemViewHolder {

        public ImageView cover = null;
        public TextView  title = null;
        public ImageView newIndicator = null;
    }
}
