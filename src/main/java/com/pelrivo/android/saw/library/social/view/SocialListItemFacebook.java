/*
 * Builds the list row for one social post, binding a SocialDataObject (text, counts, link and
 * media) and an optional SocialHeadDataObject (author name and picture) into an inflated layout.
 * getView either reuses a recycled row whose tag is this class's view holder, or inflates a new
 * row and caches its child views in a fresh holder. It then shows or hides each section of the
 * row. The same object is registered as click listener on the row and its buttons. onClick sends
 * the share button to ShareHelper and every other view to MainActivity's detail overlay for the
 * post URL.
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

/**
 * isEnabled returns false, yet taps still arrive, because getView sets this object as click
 * listener on the whole row and on its buttons.
 */
public class SocialListItemFacebook implements IListItem, View.OnClickListener{
  private static final String TAG = "SocialListItemFacebook";

  private final LayoutInflater inflater;
  private SocialDataObject socialDO;
  /**
   * May be null: getView then hides the profile box, and onClick shares with an empty title.
   */
  private SocialHeadDataObject socialHeadDO;
  private SocialFragment parentFragment;

  /**
   * Overwritten on each getView with the holder of the row just bound, so it reflects only the
   * latest bind.
   */
  private SocialListItemFacebookViewHolder viewHolder;


  public SocialListItemFacebook(final SocialFragment fragment, final LayoutInflater inflater, SocialHeadDataObject socialHeadData, final SocialDataObject data) {
    this.parentFragment=fragment;
    this.inflater = inflater;
    this.socialDO = data;
    this.socialHeadDO=socialHeadData;
  }

  @Override
  public int getViewType() {
    // The view type is the enum constant's ordinal, so reordering ListItemType.SOCIAL_LIST changes
    // the number that groups recyclable rows.
    return ListItemType.SOCIAL_LIST.FACEBOOK_ITEM.ordinal();
  }

  @Override
  public boolean isEnabled() {
    return false;
  }


  @Override
  public View getView(View convertView,  int position) {
    // A recycled row is reused only when its tag is exactly this holder class. A row built for
    // another item type has a different holder and goes to the inflate branch, which caches the
    // child lookups once per inflated row.
    if(convertView != null && convertView.getTag().getClass() == SocialListItemFacebookViewHolder.class) {
      viewHolder = (SocialListItemFacebookViewHolder) convertView.getTag();
    } else {
      convertView = inflater.inflate(R.layout.listitem_social_facebook, null);

      viewHolder = new SocialListItemFacebookViewHolder();
      viewHolder.profilePic = (ImageView)convertView.findViewById(R.id.listitem_social_profile_pic);
      viewHolder.userName = (TextView)convertView.findViewById(R.id.listitem_social_user_name);
      viewHolder.dateTime = (TextView)convertView.findViewById(R.id.listitem_social_post_date_time);
      viewHolder.postText = (TextView)convertView.findViewById(R.id.listitem_social_post_text);
      viewHolder.postPic = (AsyncImageViewGIF) convertView.findViewById(R.id.listitem_social_post_pic);
      viewHolder.shareBtn = (ImageView)convertView.findViewById(R.id.listitem_social_share_button);

      convertView.setTag(viewHolder);
    }

    // Each optional part is set both ways, visible with data and GONE without, because a reused
    // row still carries the previous post's visibility and text.
    if (StringUtils.isNotEmpty(this.socialDO.getPostText())) {
      viewHolder.postText.setVisibility(View.VISIBLE);
      viewHolder.postText.setText(this.socialDO.getPostText());
    }
    else {
      viewHolder.postText.setVisibility(View.GONE);
    }

    //Facebook post link handling
    if (this.socialDO.getMediaType() == SocialDataObject.MediaType.Link
        && !this.socialDO.getPostLink().endsWith(".gif")) {
      // The details box appears only for Link media whose link does not end in .gif. Inside it,
      // caption, description and name are each hidden when empty. A link ending in .gif gets no
      // box; it is handed to the post picture further down.
      convertView.findViewById(R.id.listitem_social_post_media_details_box).setVisibility(View.VISIBLE);
      if (StringUtils.isNotEmpty(this.socialDO.getPostLinkCaption())) {
        convertView.findViewById(R.id.listitem_social_post_media_caption).setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.listitem_social_post_media_caption)).setText(this.socialDO.getPostLinkCaption());
      }
      else {
        convertView.findViewById(R.id.listitem_social_post_media_caption).setVisibility(View.GONE);
      }
      if (StringUtils.isNotEmpty(this.socialDO.getPostLinkDescription())) {
        convertView.findViewById(R.id.listitem_social_post_media_description).setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.listitem_social_post_media_description)).setText(this.socialDO.getPostLinkDescription());
      }
      else {
        convertView.findViewById(R.id.listitem_social_post_media_description).setVisibility(View.GONE);
      }
      if (StringUtils.isNotEmpty(this.socialDO.getPostLinkName())) {
        convertView.findViewById(R.id.listitem_social_post_media_name).setVisibility(View.VISIBLE);
        ((TextView) convertView.findViewById(R.id.listitem_social_post_media_name)).setText(this.socialDO.getPostLinkName());
      }
      else {
        convertView.findViewById(R.id.listitem_social_post_media_name).setVisibility(View.GONE);
      }
    }
    else {
      convertView.findViewById(R.id.listitem_social_post_media_details_box).setVisibility(View.GONE);
    }

    // The count is formatted into a string resource. An empty count hides the label entirely.
    if (StringUtils.isNotEmpty(this.socialDO.getLikes())) {
      convertView.findViewById(R.id.listitem_facebook_like_count).setVisibility(View.VISIBLE);
      ((TextView)convertView.findViewById(R.id.listitem_facebook_like_count)).setText(this.inflater.getContext().getString(R.string.sociallist_facebook_like_btn_with_count, this.socialDO.getLikes()));
    } else {
      convertView.findViewById(R.id.listitem_facebook_like_count).setVisibility(View.GONE);
    }

    if (StringUtils.isNotEmpty(this.socialDO.getComments())) {
      convertView.findViewById(R.id.listitem_facebook_comment_count).setVisibility(View.VISIBLE);
      ((TextView)convertView.findViewById(R.id.listitem_facebook_comment_count)).setText(this.inflater.getContext().getString(R.string.sociallist_facebook_comment_btn_with_count, this.socialDO.getComments()));
    } else {
      convertView.findViewById(R.id.listitem_facebook_comment_count).setVisibility(View.GONE);
    }
    // Like, comment and send all reach onClick, where any view other than the share button opens
    // the detail overlay.
    convertView.findViewById(R.id.listitem_facebook_like_button).setOnClickListener(this);
    convertView.findViewById(R.id.listitem_facebook_comment_button).setOnClickListener(this);
    convertView.findViewById(R.id.listitem_facebook_comment_send_button).setOnClickListener(this);

    if (this.socialHeadDO != null) {
      convertView.findViewById(R.id.listitem_social_profile_box).setVisibility(View.VISIBLE);
      // Picasso shows the fallback profile picture while loading and on error, and fit() scales
      // the image to the view. Loading into the same ImageView replaces the request left by an
      // earlier bind of a recycled row.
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

    if (this.socialDO.hasMediaPic()) {
      viewHolder.postPic.setVisibility(View.VISIBLE);
      // The fallback post picture is set as dummy before the still image URL. For example, Link
      // media with a link ending in .gif and a media picture shows no details box, and the .gif
      // link is passed here as GIF URL.
      viewHolder.postPic.setDummy(ContextCompat.getDrawable(this.inflater.getContext(), Application.getResourceHelper().getFallbackPostPic(this.inflater.getContext())));
      viewHolder.postPic.setImageURL(this.socialDO.getMediaPicURL());
      if (this.socialDO.getPostLink().endsWith(".gif")) {
        viewHolder.postPic.setGIFURL(this.socialDO.getPostLink());
      }
    }
    else {
      viewHolder.postPic.setVisibility(View.GONE);
    }

    // Icon and listeners are set on every bind, not only on inflation. The row's own listener
    // makes a tap anywhere on it open the detail overlay.
    viewHolder.shareBtn.setBackgroundResource(Application.getResourceHelper().getShareIcon());
    viewHolder.shareBtn.setOnClickListener(this);
    convertView.setOnClickListener(this);
    convertView.setContentDescription("");
    return convertView;
  }

  @Override
  public void onClick(View v) {

    if (v.getId() == R.id.listitem_social_share_button) {
      // Sharing casts the inflater's context to MainActivity, so the inflater must come from one.
      // The body joins post text and post URL with a blank line: text Hi and URL U give Hi, two
      // newlines, then U.
      ShareHelper.shareIt((MainActivity)this.inflater.getContext(), new ShareHelper.ShareDTO(this.socialHeadDO != null ? this.socialHeadDO.getName() : "",this.socialDO.getPostText()+"\n\n"+this.socialDO.getPostUrl()));
    }
    else {
      ((MainActivity) this.parentFragment.getActivity()).showDetailOverlay(this.socialDO.getPostUrl());
    }
  }

  /**
   * Stored as the inflated row's tag and matched by its exact class when rows are recycled.
   */
  public static class SocialListItemFacebookViewHolder {
    public ImageView profilePic;
    public TextView userName;
    public TextView dateTime;
    public TextView postText;
    public AsyncImageViewGIF postPic;
    public View bottomBox;

    public ImageView shareBtn;

  }
}
