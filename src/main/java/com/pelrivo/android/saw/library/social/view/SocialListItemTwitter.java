/*
 * Builds the list row for one social post, binding a SocialDataObject and an optional
 * SocialHeadDataObject into an inflated layout. getView reuses a recycled row only when its tag is
 * this class's view holder; otherwise it inflates the layout and caches child views. Each bind
 * sets text, count labels, author box and media picture, hiding every part that has no data. The
 * same object listens on the row and its buttons. onClick starts a share through ShareHelper for
 * the share button and opens MainActivity's detail overlay for the post URL for every other view.
 */
package com.pelrivo.android.saw.library.social.view;

import text.StringUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.ShareHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.social.data.SocialDataObject;
import com.pelrivo.android.saw.library.social.data.SocialHeadDataObject;
import com.pelrivo.android.saw.library.util.AsyncImageViewGIF;
import com.pelrivo.android.saw.library.util.RoundedImageTransformation;
import com.squareup.picasso.Picasso;

public class SocialListItemTwitter implements IListItem, View.OnClickListener{
  private static final String TAG = "SocialListItemTwitter";

  private final LayoutInflater inflater;
  private SocialDataObject socialDO;
  private SocialHeadDataObject socialHeadDO;

  private SocialListTwitterItemViewHolder viewHolder;
  private SocialFragment parentFragment;


  public SocialListItemTwitter(final SocialFragment fragment, final LayoutInflater inflater, SocialHeadDataObject socialHeadData, final SocialDataObject data) {
    this.parentFragment=fragment;
    this.inflater = inflater;
    this.socialDO = data;
    this.socialHeadDO=socialHeadData;
  }

  @Override
  public int getViewType() {
    // Ordinal of the enum constant, so the enum order fixes the recycling group number.
    return ListItemType.SOCIAL_LIST.TWITTER_ITEM.ordinal();
  }

  @Override
  public boolean isEnabled() {
    return false;
  }


  @Override
  public View getView(View convertView,  int position) {
    // Reuse depends on the tag being exactly this holder class. Newly inflated rows also cache the
    // comment box view.
    if(convertView != null && convertView.getTag().getClass() == SocialListTwitterItemViewHolder.class) {
      viewHolder = (SocialListTwitterItemViewHolder) convertView.getTag();
    } else {
      convertView = inflater.inflate(R.layout.listitem_social_twitter, null);

      viewHolder = new SocialListTwitterItemViewHolder();
      viewHolder.profilePic = (ImageView)convertView.findViewById(R.id.listitem_social_profile_pic);
      viewHolder.userName = (TextView)convertView.findViewById(R.id.listitem_social_user_name);
      viewHolder.dateTime = (TextView)convertView.findViewById(R.id.listitem_social_post_date_time);
      viewHolder.postText = (TextView)convertView.findViewById(R.id.listitem_social_post_text);
      viewHolder.postPic = (AsyncImageViewGIF) convertView.findViewById(R.id.listitem_social_post_pic);
      viewHolder.shareBtn = (ImageView)convertView.findViewById(R.id.listitem_social_share_button);
      viewHolder.bottomBox=convertView.findViewById(R.id.listitem_twitter_comment_box);

      convertView.setTag(viewHolder);
    }

    // Shown or hidden explicitly so a recycled row does not keep the previous post's text.
    if (StringUtils.isNotEmpty(this.socialDO.getPostText())) {
      viewHolder.postText.setVisibility(View.VISIBLE);
      viewHolder.postText.setText(this.socialDO.getPostText());
    }
    else {
      viewHolder.postText.setVisibility(View.GONE);
    }

    // Like and comment counts each go into a label built from a string resource. The label is
    // hidden when the count is empty.
    if (StringUtils.isNotEmpty(this.socialDO.getLikes())) {
      convertView.findViewById(R.id.listitem_twitter_like_count).setVisibility(View.VISIBLE);
      ((TextView)convertView.findViewById(R.id.listitem_twitter_like_count)).setText(this.inflater.getContext().getString(R.string.sociallist_twitter_like_btn_with_count, this.socialDO.getLikes()));
    } else {
      convertView.findViewById(R.id.listitem_twitter_like_count).setVisibility(View.GONE);
    }

    if (StringUtils.isNotEmpty(this.socialDO.getComments())) {
      convertView.findViewById(R.id.listitem_twitter_retweet_count).setVisibility(View.VISIBLE);
      ((TextView)convertView.findViewById(R.id.listitem_twitter_retweet_count)).setText(this.inflater.getContext().getString(R.string.sociallist_twitter_comment_btn_with_count, this.socialDO.getComments()));
    } else {
      convertView.findViewById(R.id.listitem_twitter_retweet_count).setVisibility(View.GONE);
    }
    // All four buttons route to onClick, which opens the detail overlay for any of them.
    convertView.findViewById(R.id.listitem_twitter_reply_button).setOnClickListener(this);
    convertView.findViewById(R.id.listitem_twitter_retweet_button).setOnClickListener(this);
    convertView.findViewById(R.id.listitem_twitter_fav_button).setOnClickListener(this);
    convertView.findViewById(R.id.listitem_twitter_comment_send_button).setOnClickListener(this);

    if (this.socialHeadDO != null) {
      convertView.findViewById(R.id.listitem_social_profile_box).setVisibility(View.VISIBLE);
      // The fallback profile picture is used as placeholder and as error image, and fit() sizes
      // the image to the view. A new request into the same ImageView replaces one left by a
      // recycled row.
      Picasso.get().
              load(this.socialHeadDO.getPicURL()).
              placeholder(Application.getResourceHelper().getFallbackProfilePic(this.inflater.getContext())).
              error(Application.getResourceHelper().getFallbackProfilePic(this.inflater.getContext())).
              fit().
              transform(new RoundedImageTransformation(0.06f)).
              into(viewHolder.profilePic);
      viewHolder.userName.setText(this.socialHeadDO.getName());
    }
    else {
      convertView.findViewById(R.id.listitem_social_profile_box).setVisibility(View.GONE);
    }
    viewHolder.dateTime.setText(this.socialDO.getDateTime());

    // Only the still media picture URL is set, with the fallback post picture as dummy; no GIF URL
    // is passed here.
    if (this.socialDO.hasMediaPic()) {
      viewHolder.postPic.setVisibility(View.VISIBLE);
      viewHolder.postPic.setDummy(ContextCompat.getDrawable(this.inflater.getContext(), Application.getResourceHelper().getFallbackPostPic(this.inflater.getContext())));
      viewHolder.postPic.setImageURL(this.socialDO.getMediaPicURL());
    }
    else {
      viewHolder.postPic.setVisibility(View.GONE);
    }

    // Set on every bind. The row-level listener makes a tap anywhere open the detail overlay.
    viewHolder.shareBtn.setBackgroundResource(Application.getResourceHelper().getShareIcon());
    viewHolder.shareBtn.setOnClickListener(this);
    convertView.setOnClickListener(this);
    convertView.setContentDescription("");
    return convertView;
  }

  @Override
  public void onClick(View v) {

    // The inflater's context must be a MainActivity for the cast. The shared body is post text, a
    // blank line, then the post URL.
    if (v.getId() == R.id.listitem_social_share_button) {
      ShareHelper.shareIt((MainActivity)this.inflater.getContext(), new ShareHelper.ShareDTO(this.socialHeadDO != null ? this.socialHeadDO.getName() : "",this.socialDO.getPostText()+"\n\n"+this.socialDO.getPostUrl()));
    }
    else {
      ((MainActivity) this.parentFragment.getActivity()).showDetailOverlay(this.socialDO.getPostUrl());
    }
  }

  /**
   * Stored as the inflated row's tag and matched by exact class when rows are recycled.
   */
  public static class SocialListTwitterItemViewHolder {
    public ImageView profilePic;
    public TextView userName;
    public TextView dateTime;
    public TextView postText;
    public AsyncImageViewGIF postPic;
    public View bottomBox;

    public ImageView shareBtn;

  }
}
