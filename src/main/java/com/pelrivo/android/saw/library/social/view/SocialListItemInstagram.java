/*
 * Builds the list row for one social post whose picture is made square. It binds a
 * SocialDataObject and an optional SocialHeadDataObject into an inflated layout. getView reuses a
 * recycled row only when its tag holds this class's view holder; otherwise it inflates the layout
 * and caches the child views. It then fills profile, date, text, like and comment buttons and the
 * picture. Like and comment buttons always keep a label, with the count when one is present.
 * onClick sends the share button to ShareHelper and every other view to MainActivity's detail
 * overlay for the post URL.
 */
package com.pelrivo.android.saw.library.social.view;

import text.StringUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.library.util.ShareHelper;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.social.data.SocialDataObject;
import com.pelrivo.android.saw.library.social.data.SocialHeadDataObject;

/**
 * Representation of Social-Item in list
 */
public class SocialListItemInstagram implements IListItem, View.OnClickListener{
  private static final String TAG = "SocialListItemInstagram";

  private final LayoutInflater inflater;
  private SocialDataObject socialDO;
  private SocialHeadDataObject socialHeadDO;

  private SocialListInstagramItemViewHolder viewHolder;
  private SocialFragment parentFragment;



  public SocialListItemInstagram(final SocialFragment fragment, final LayoutInflater inflater, SocialHeadDataObject socialHeadData, final SocialDataObject data) {
    this.parentFragment=fragment;
    this.inflater = inflater;
    this.socialDO = data;
    this.socialHeadDO=socialHeadData;
  }

  @Override
  public int getViewType() {
    return ListItemType.SOCIAL_LIST.INSTAGRAM_ITEM.ordinal();
  }

  @Override
  public boolean isEnabled() {
    // Returns false; taps still reach onClick through the listener getView sets on the row itself.
    return false;
  }

  @Override
  public View getView(View convertView,  int position) {
    // Only a row tagged with exactly this holder class is reused; any other row is replaced by a
    // newly inflated one.
    if(convertView != null && convertView.getTag().getClass() == SocialListInstagramItemViewHolder.class) {
      viewHolder = (SocialListInstagramItemViewHolder) convertView.getTag();
    } else {
      convertView = inflater.inflate(R.layout.listitem_social_instagram, null);

      viewHolder = new SocialListInstagramItemViewHolder();
      viewHolder.container=(LinearLayout)convertView.findViewById(R.id.listitem_social_container);
      viewHolder.profilePic = (AsyncImageView)convertView.findViewById(R.id.listitem_social_profile_pic);
      viewHolder.userName = (TextView)convertView.findViewById(R.id.listitem_social_user_name);
      viewHolder.dateTime = (TextView)convertView.findViewById(R.id.listitem_social_post_date_time);
      viewHolder.postText = (TextView)convertView.findViewById(R.id.listitem_social_post_text);
      viewHolder.postPic = (AsyncImageView)convertView.findViewById(R.id.listitem_social_instagram_post_pic);
      viewHolder.shareBtn = (ImageButton) convertView.findViewById(R.id.listitem_social_share_button);

      convertView.setTag(viewHolder);
    }

    // square picture: height follows the screen width
    viewHolder.postPic.getLayoutParams().height=inflater.getContext().getResources().getDisplayMetrics().widthPixels;

    // The button stays visible either way. It shows the count-bearing string when a count exists,
    // and the plain label otherwise. A reused row therefore never keeps the previous post's
    // number.
    if (StringUtils.isNotEmpty(this.socialDO.getLikes())) {
      ((Button)convertView.findViewById(R.id.listitem_instagram_like_button)).setText(this.inflater.getContext().getString(R.string.sociallist_instagram_like_btn_with_count, this.socialDO.getLikes()));
    } else {
      ((Button)convertView.findViewById(R.id.listitem_instagram_like_button)).setText(this.inflater.getContext().getString(R.string.sociallist_instagram_like_btn));
    }

    if (StringUtils.isNotEmpty(this.socialDO.getComments())) {
      ((Button)convertView.findViewById(R.id.listitem_instagram_comment_button)).setText(this.inflater.getContext().getString(R.string.sociallist_instagram_comment_btn_with_count, this.socialDO.getComments()));
    } else {
      ((Button)convertView.findViewById(R.id.listitem_instagram_comment_button)).setText(this.inflater.getContext().getString(R.string.sociallist_instagram_comment_btn));
    }

    // Both buttons open the post's detail overlay through onClick.
    convertView.findViewById(R.id.listitem_instagram_like_button).setOnClickListener(this);
    convertView.findViewById(R.id.listitem_instagram_comment_button).setOnClickListener(this);

    if (this.socialHeadDO != null) {
      convertView.findViewById(R.id.listitem_social_profile_box).setVisibility(View.VISIBLE);
      // The profile picture is loaded through AsyncImageView, with the fallback profile picture as
      // dummy, rather than through Picasso.
      viewHolder.profilePic.setImageURL(this.socialHeadDO.getPicURL());
      viewHolder.profilePic.setDummy(ContextCompat.getDrawable(this.inflater.getContext(), Application.getResourceHelper().getFallbackProfilePic(this.inflater.getContext())));
      viewHolder.userName.setText(this.socialHeadDO.getName());
    }
    else {
      convertView.findViewById(R.id.listitem_social_profile_box).setVisibility(View.GONE);
    }
    viewHolder.dateTime.setText(this.socialDO.getDateTime());
    // Post text is set without an emptiness check, and its view is never hidden here.
    viewHolder.postText.setText(this.socialDO.getPostText());

    // Visibility is set both ways because a recycled row may still show another post's picture.
    if (this.socialDO.hasMediaPic()) {
      viewHolder.postPic.setVisibility(View.VISIBLE);
      viewHolder.postPic.setDummy(ContextCompat.getDrawable(this.inflater.getContext(), Application.getResourceHelper().getFallbackPostPic(this.inflater.getContext())));
      viewHolder.postPic.setImageURL(this.socialDO.getMediaPicURL());
    }
    else {
      viewHolder.postPic.setVisibility(View.GONE);
    }

    // Icon and listeners are applied on every bind. The row-level listener makes a tap anywhere
    // open the detail overlay.
    viewHolder.shareBtn.setBackgroundResource(Application.getResourceHelper().getShareIcon());
    viewHolder.shareBtn.setOnClickListener(this);
    convertView.setOnClickListener(this);
    convertView.setContentDescription("");
    return convertView;
  }

  @Override
  public void onClick(View v) {
    int clickedId=v.getId();

    // Only the share button differs. Like, comment, comment-send and any other view, the row
    // included, all open the detail overlay with the post URL. Sharing needs the inflater's
    // context to be a MainActivity. The title is the author name, or empty without one, and the
    // body is text, a blank line, then the URL.
    if (clickedId == R.id.listitem_social_share_button) {
      ShareHelper.shareIt((MainActivity)this.inflater.getContext(), new ShareHelper.ShareDTO(this.socialHeadDO != null ? this.socialHeadDO.getName() : "",this.socialDO.getPostText()+"\n\n"+this.socialDO.getPostUrl()));
    }
    else if(clickedId==R.id.listitem_instagram_like_button) {
      ((MainActivity) this.parentFragment.getActivity()).showDetailOverlay(this.socialDO.getPostUrl());
    }
    else if(clickedId==R.id.listitem_instagram_comment_button) {
      ((MainActivity) this.parentFragment.getActivity()).showDetailOverlay(this.socialDO.getPostUrl());
    }
    else if(clickedId==R.id.listitem_instagram_comment_send_button) {
      ((MainActivity) this.parentFragment.getActivity()).showDetailOverlay(this.socialDO.getPostUrl());
    }
    else {
      ((MainActivity) this.parentFragment.getActivity()).showDetailOverlay(this.socialDO.getPostUrl());
    }
  }

  /**
   * Stored as the row's tag and recognized by its exact class on reuse.
   */
  public static class SocialListInstagramItemViewHolder {

    public LinearLayout container;
    public AsyncImageView profilePic;
    public TextView userName;
    public TextView dateTime;
    public TextView postText;
    public AsyncImageView postPic;
    public ImageButton shareBtn;

  }
}
