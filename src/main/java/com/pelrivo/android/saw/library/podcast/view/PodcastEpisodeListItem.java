/*
 * Renders one podcast episode as a list row and ties its download button to the episode's download
 * lifecycle. getView binds a recycled or freshly inflated row through a view holder kept in the
 * view's tag. It tints the row with the foreground color of whatever the player currently holds,
 * fills in listening progress and text, and sets the button state from the episode's download and
 * save state. Each bind installs a click listener that goes through downloadEpisode, which cancels
 * a running download, deletes a saved copy, starts a download directly, or asks for confirmation
 * first.
 */
package com.pelrivo.android.saw.library.podcast.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.podcast.download.PodcastDownloadManager;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.DownloadButton;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.ZButtonState;
import com.pelrivo.android.saw.library.podcast.download.fileHandler.SaveState;
import com.pelrivo.android.saw.library.protocal.DeleteListener;
import com.pelrivo.android.saw.library.widget.ZProgressPieView;

public class PodcastEpisodeListItem implements IListItem {
	
	private static String TAG = "PodcastEpisodeListItem";

	private LayoutInflater inflater;
	private final PodcastEpisodeDataObject podcastEpisodeDO;
	/**
	 * Reassigned on every getView call to the holder of the row being bound, so it only reflects
	 * the most recent bind.
	 */
	private PodcastListItemViewHolder viewHolder;
	
	private boolean showTopBorder = false;
	private boolean showBottomBorder = false;

	public PodcastEpisodeListItem(LayoutInflater inflater,
			PodcastEpisodeDataObject podcastEpisodeDO, boolean showTopBorder, boolean showBottomBorder) {
		this.inflater = inflater;
		this.podcastEpisodeDO = podcastEpisodeDO;
		this.showTopBorder = showTopBorder;
		this.showBottomBorder = showBottomBorder;
	}

	@Override
	public int getViewType() {
		// The ordinal of EPISODE_ITEM within PODCAST_DETAIL_LIST, so reordering that enum changes
		// the reported view type.
		return ListItemType.PODCAST_DETAIL_LIST.EPISODE_ITEM.ordinal();
	}

	@Override
	public View getView(View convertView, int position) {
		// A null convertView means nothing can be recycled, so the layout is inflated and its
		// child views are cached in a holder stored as the tag; otherwise the tag set here earlier
		// supplies the cached views.
		if (convertView == null) {
			convertView = inflater.inflate(
					ResourceIds.layout.listitem_podcast_episode, null);
			viewHolder = new PodcastListItemViewHolder();
			viewHolder.newIndicator = (ZProgressPieView) convertView
					.findViewById(ResourceIds.id.podcast_episode_listitem_new_indicator);
			viewHolder.title = (TextView) convertView
					.findViewById(ResourceIds.id.podcast_episode_listitem_title);
			viewHolder.time = (TextView) convertView
					.findViewById(ResourceIds.id.podcast_episode_listitem_time);
			viewHolder.downloadButton = (DownloadButton) convertView
					.findViewById(ResourceIds.id.podcast_episode_listitem_download_button);
			convertView.setTag(viewHolder);
		} else {
	        viewHolder = (PodcastListItemViewHolder) convertView.getTag();
        }
		
		if (podcastEpisodeDO != null)
		{
			// Runs on every bind, so the download manager is handed the button of the row that is
			// now showing this episode.
			PodcastDownloadManager.addOrUpdateDownloadTask(inflater.getContext(), viewHolder.downloadButton, podcastEpisodeDO);
		}
		
		// Zero means no player color was found. An exception from the lookup is logged and also
		// leaves it at zero, and then the container background is left as it was.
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
			convertView.findViewById(ResourceIds.id.podcast_episode_listitem_container).setBackgroundColor(color);
		}
		
		View topBorderView = convertView.findViewById(ResourceIds.id.podcast_episode_listitem_top_border);
		// The border drawables are cast to GradientDrawable and get the same color value,
		// including zero when no color was found.
		if (showTopBorder)
		{
			topBorderView.setVisibility(View.VISIBLE);
			((GradientDrawable)topBorderView.getBackground()).setColor(color);
		}
		else
		{
			topBorderView.setVisibility(View.GONE);
		}
		View bottomBorderView = convertView.findViewById(ResourceIds.id.podcast_episode_listitem_bottom_border);
		if (showBottomBorder)
		{
			bottomBorderView.setVisibility(View.VISIBLE);
			((GradientDrawable)bottomBorderView.getBackground()).setColor(color);
		}
		else
		{
			bottomBorderView.setVisibility(View.GONE);
		}
			
		viewHolder.newIndicator.setMax(100);
		// Progress as a whole percentage: a played episode shows 100, and a zero duration shows 0
		// so there is no division by zero. Otherwise integer division truncates; for example,
		// position 45 of duration 180 gives 4500 / 180 = 25.
		viewHolder.newIndicator.setProgress(this.podcastEpisodeDO.isPlayed() ? 100 : (this.podcastEpisodeDO.getDuration() == 0 ? 0 : this.podcastEpisodeDO.getPosition() * 100 / this.podcastEpisodeDO.getDuration()));
	    viewHolder.title.setText(android.text.Html.fromHtml(this.podcastEpisodeDO.getTitle()));
        viewHolder.time.setText(this.podcastEpisodeDO.getDescription());
        
        // Without an episode this falls back to UNAVAILABLE, which maps to the IDEAL button state
        // below.
        SaveState savedState =  this.podcastEpisodeDO != null ? this.podcastEpisodeDO.savedState() : SaveState.UNAVAILABLE;
        
        // An active download overrides the saved state. A copy with a newer version available is
        // deleted here during binding, and that path sets no button state; states not listed leave
        // the button as it was.
        if (this.podcastEpisodeDO != null && this.podcastEpisodeDO.isDownloading()) {
        	viewHolder.downloadButton.setState(ZButtonState.PROGRESS);
        } 
        else {
        	switch (savedState) {
	            case UNAVAILABLE:
	            	viewHolder.downloadButton.setState(ZButtonState.IDEAL);
	                break;
	            case SAVED_UP_TO_DATE:
	            	viewHolder.downloadButton.setState(ZButtonState.FINISHED);
	                break;
	            case SAVED_NEW_VERSION_AVAILABLE :
	            	askForNewVersionUpdate(this.podcastEpisodeDO, viewHolder.downloadButton);
	            	break;
	        }
        }
        
		// Replaced on every bind, so a recycled button acts on the episode now shown.
		viewHolder.downloadButton.setOnClickListener(onDownloadClick(this.podcastEpisodeDO));
		return convertView;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}


	/**
	 * Holds the child views found once at inflation, so later binds skip the findViewById lookups.
	 */
	public static class PodcastListItemViewHolder {

		public ZProgressPieView newIndicator = null;
		public TextView title = null;
		public TextView time = null;
		public DownloadButton downloadButton = null;

	}
	
	// Removes the outdated local copy of the episode.
	private void askForNewVersionUpdate(PodcastEpisodeDataObject dataObject, final DownloadButton downloadButton) {
		dataObject.delete(inflater.getContext(), new DeleteListener() {
			@Override
			public void onDelete() {
			}
		});
	}
	
	private void download(Context context, PodcastEpisodeDataObject episode) {
		PodcastDownloadManager.startDownload(context, episode);
	}
	
	private void downloadEpisode(final DownloadButton downloadButton, final PodcastEpisodeDataObject episode){
		
		// A click during a download cancels it. Otherwise a saved copy (any state but UNAVAILABLE)
		// is deleted, the button is reset once the deletion reports back, and the method returns
		// without downloading.
		if (episode.isDownloading())
		{
			PodcastDownloadManager.cancelDownload(episode);
		}
		else{
			if (episode.savedState() != SaveState.UNAVAILABLE)
			{
				episode.delete(inflater.getContext(), new DeleteListener() {
					@Override
					public void onDelete() {
						downloadButton.reset();
					}
				});
				return;
			}
			
			// The download starts at once when the application allows it or the button shows
			// FINISHED; otherwise the user must confirm in a dialog first.
			if (Application.canDownload() || downloadButton.getState() == ZButtonState.FINISHED) {
				download(inflater.getContext(), episode);
			} else {
				downloadWithConfirmation(episode);
			}
		}
	}
	
	private void downloadWithConfirmation(final PodcastEpisodeDataObject dataObject) {
		String title = inflater.getContext().getString(ResourceIds.string.download_confirmation_title);
		String message = inflater.getContext().getString(ResourceIds.string.download_confirmation_message_podcast);
		String buttonPositiv = inflater.getContext().getString(ResourceIds.string.dialog_option_ok);
		String buttonNegativ = inflater.getContext().getString(android.R.string.cancel);
	
		DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				// Only the positive button starts the download; cancel and any other button do
				// nothing.
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						download(inflater.getContext(), dataObject);
				}
			}
		};
		DialogHelper.showDecisionDialog(inflater.getContext(), title, message, buttonPositiv, buttonNegativ,
					onClickListener);
	}
	
	private View.OnClickListener onDownloadClick(final PodcastEpisodeDataObject dataObject) {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View buttonView) {
				android.util.Log.i(TAG, "downloadEpisode: " + dataObject.getTitle() + " - isDownloading " + dataObject.isDownloading());
				downloadEpisode((DownloadButton) buttonView, dataObject);
			}
		};
	}
}
