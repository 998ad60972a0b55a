/*
 * Wraps a generic data record as one social post. The constructor turns the kind in "k1" into a
 * SocialType, parses the JSON text under "data", and stores chosen fields back into the record
 * under shared keys such as "post_text", "likes" and "head_key", or under per-platform keys with
 * "f_", "t_" and "i_" prefixes. The media and link getters branch on the stored type to read the
 * prefix the constructor wrote. The type therefore has to be set before the data is parsed, as the
 * constructor does.
 */
package com.pelrivo.android.saw.library.social.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * data receiver for social posts (used on {@link com.pelrivo.android.saw.library.social.view.SocialFragment})
 */
public class SocialDataObject extends BaseDataObject
{
	private static final String TAG = "SocialDataObject";

	/** social source */
	public enum SocialType
	{
		Facebook,
		Twitter,
		Instagram,
		YouTube,
		SoundCloud,
		UnKnown
	}

	/** type of media */
	public enum MediaType
	{
		Photo,
		Link,
		None
	}

	/**
	 * Set only in the constructor. It stays null when "k1" is empty, and then no data fields are
	 * parsed and each type-based getter takes its fallback branch.
	 */
	private SocialType   type;

	public SocialDataObject(BaseDataObject baseObject)
	{
		// Builds on the given record's id, parent, children and values, so the getValue calls
		// below read what that record carried.
		super(baseObject.getId(), baseObject.getParent(), baseObject.getChildren(),baseObject.getValues());

		String sType = getValue("k1");
		if (StringUtils.isNotEmpty(sType))
		{
			// Two kind strings map to Facebook and two to Twitter. Any other non-empty kind
			// becomes UnKnown, for which the parsing below adds nothing.
			if (sType.equals("fbpost") || sType.equals("fbtext"))
			{
				type = SocialType.Facebook;
			}
			else if (sType.equals("twitter") || sType.equals("twitterpic"))
			{
				type = SocialType.Twitter;
			}
			else if (sType.equals("instagram"))
			{
				type = SocialType.Instagram;
			}
			else
			{
				type = SocialType.UnKnown;
			}


		}

		// depending on type different data in "data" json-object
		String data = getValue("data");
		if (StringUtils.isNotEmpty(data))
		{
			try
			{
				// A malformed string throws here before any key is added. A getString that fails
				// further down leaves in place the keys added before it.
				JSONObject dataJSON = new JSONObject(data);

				// Facebook
				if (type == SocialType.Facebook)
				{
					// The page id becomes "head_key", which the fragment uses to find the header
					// record with the same social key.
					if (dataJSON.has("id_page"))            addValue("head_key", dataJSON.getString("id_page"));
					if (dataJSON.has("message"))            addValue("post_text", dataJSON.getString("message"));
					if (dataJSON.has("full_picture"))       addValue("f_media_picture", dataJSON.getString("full_picture"));
					if (dataJSON.has("type"))               addValue("f_media_type", dataJSON.getString("type"));
					if (dataJSON.has("status_type"))        addValue("status_type", dataJSON.getString("status_type"));
					if (dataJSON.has("link"))               addValue("f_media_link", dataJSON.getString("link"));
					if (dataJSON.has("caption"))            addValue("f_media_caption", dataJSON.getString("caption"));
					if (dataJSON.has("description"))        addValue("f_media_description", dataJSON.getString("description"));
					if (dataJSON.has("name"))               addValue("f_media_name", dataJSON.getString("name"));
					if (dataJSON.has("shares"))             addValue("shares", dataJSON.getString("shares"));
					if (dataJSON.has("likes"))              addValue("likes", dataJSON.getString("likes"));
					if (dataJSON.has("comments"))           addValue("comments", dataJSON.getString("comments"));
				}
				// Twitter
				else if (type == SocialType.Twitter)
				{
					// Twitter's favorite and retweet counts fill the shared "likes" and "shares"
					// keys. No comments count is stored for Twitter.
					if (dataJSON.has("id_user"))         addValue("head_key", dataJSON.getString("id_user"));
					if (dataJSON.has("text"))            addValue("post_text", dataJSON.getString("text"));
					if (dataJSON.has("favorite_count"))  addValue("likes", dataJSON.getString("favorite_count"));
					if (dataJSON.has("retweet_count"))   addValue("shares", dataJSON.getString("retweet_count"));
					if (dataJSON.has("media_url"))       addValue("t_media_url", dataJSON.getString("media_url"));

				}
				// Instagram
				else if (type == SocialType.Instagram)
				{
					if (dataJSON.has("id_user"))         addValue("head_key", dataJSON.getString("id_user"));
					if (dataJSON.has("text"))            addValue("post_text", dataJSON.getString("text"));
					if (dataJSON.has("likes"))           addValue("likes", dataJSON.getString("likes"));
					if (dataJSON.has("comments"))        addValue("comments", dataJSON.getString("comments"));
					if (dataJSON.has("image_url"))       addValue("i_media_picture", dataJSON.getString("image_url"));
					if (dataJSON.has("link"))            addValue("i_media_link", dataJSON.getString("link"));
				}
			}
			catch (JSONException e)
			{
				Log.w(TAG, "can't convert: " + data);
			}
		}
	}

	/**
	 * @return comment value
	 */
	public String getComments()
	{
		return getValue("comments");
	}

	/**
	 * @return formatted timestamp
	 */
	public String getDateTime()
	{
		DateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm", Locale.getDefault());

		try
		{
			// The "sort" value is read as seconds, made non-negative with Math.abs and scaled to
			// milliseconds, so "-1500" becomes 1,500,000 ms. A missing or non-numeric value makes
			// parseLong throw, and the method then logs and returns null.
			return simpleDateFormat.format(new Date(1000L * Math.abs(Long.parseLong(getValue("sort")))));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not convert date : " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return head key
	 */
	public String getHeadKey()
	{
		return getValue("head_key");
	}

	/**
	 * @return likes value
	 */
	public String getLikes()
	{
		return getValue("likes");
	}

	/**
	 * @return link to media picture
	 */
	public String getMediaPicURL()
	{
		if (type == SocialType.Facebook)
		{
			return getValue("f_media_picture");
		}
		else if (type == SocialType.Twitter)
		{
			return getValue("t_media_url");
		}
		else if (type == SocialType.Instagram)
		{
			return getValue("i_media_picture");
		}
		return null;
	}

	/**
	 * @return type of media
	 */
	public MediaType getMediaType()
	{
		if (type == SocialType.Facebook)
		{
			// The emptiness check runs first so that equals is never called on a missing value.
			// Only "photo" and "link" are recognised.
			if (StringUtils.isNotEmpty(getValue("f_media_type")) && getValue("f_media_type").equals("photo"))
			{
				return MediaType.Photo;
			}
			else if (StringUtils.isNotEmpty(getValue("f_media_type")) && getValue("f_media_type").equals("link"))
			{
				return MediaType.Link;
			}
			return MediaType.None;
		}
		else if (type == SocialType.Twitter)
		{
			// Twitter is reported as Photo whether or not a media URL was parsed. hasMediaPic
			// tells whether one exists.
			return MediaType.Photo;
		}
		return MediaType.None;
	}

	/**
	 * @return 'real' social id
	 */
	public String getPostID()
	{
		return getValue("k2");
	}

	/**
	 * @return link
	 */
	public String getPostLink()
	{
		// For Twitter the link is the same media URL that getMediaPicURL returns. Instagram and
		// the other types get null.
		if (type == SocialType.Facebook)
		{
			return getValue("f_media_link");
		}
		else if (type == SocialType.Twitter)
		{
			return getValue("t_media_url");
		}
		return null;
	}

	/**
	 * @return link caption
	 */
	public String getPostLinkCaption()
	{
		// Caption, description and name are parsed only for Facebook, so these three getters
		// return null for every other type.
		if (type == SocialType.Facebook)
		{
			return getValue("f_media_caption");
		}
		return null;
	}

	/**
	 * @return link description
	 */
	public String getPostLinkDescription()
	{
		if (type == SocialType.Facebook)
		{
			return getValue("f_media_description");
		}
		return null;
	}

	/**
	 * @return link name
	 */
	public String getPostLinkName()
	{
		if (type == SocialType.Facebook)
		{
			return getValue("f_media_name");
		}
		return null;
	}

	/**
	 * @return post text
	 */
	public String getPostText()
	{
		return getValue("post_text");
	}

	/**
	 * @return url to post in social
	 */
	public String getPostUrl()
	{
		if (type == SocialType.Facebook)
		{
			// Facebook and Twitter URLs append getPostID, the "k2" value, to a fixed base, so a
			// missing "k2" yields a URL ending in "null". Instagram returns the link stored from
			// its data instead.
			return "http://www.facebook.com/" + getPostID();
		}
		else if (type == SocialType.Twitter)
		{
			return "https://twitter.com/example_account/status/" + getPostID();
		}
		else if (type == SocialType.Instagram)
		{
			return getValue("i_media_link");
		}
		return null;
	}

	/**
	 * @return shares value
	 */
	public String getShares()
	{
		return getValue("shares");
	}

	/**
	 * @return social type
	 */
	public SocialType getType()
	{
		return type;
	}

	/**
	 * @return true if there is media-pic
	 */
	public boolean hasMediaPic()
	{
		// Tests the same per-type key that getMediaPicURL reads, so for these three types true
		// means that getter returns a non-empty string.
		if (type == SocialType.Facebook)
		{
			return StringUtils.isNotEmpty(getValue("f_media_picture"));
		}
		else if (type == SocialType.Twitter)
		{
			return StringUtils.isNotEmpty(getValue("t_media_url"));
		}
		else if (type == SocialType.Instagram)
		{
			return StringUtils.isNotEmpty(getValue("i_media_picture"));
		}
		return true;
	}

	/**
	 * @return true if there is profile info
	 */
	public boolean hasProfile()
	{
		// True only for Facebook and Twitter. Instagram, UnKnown and unset types report no
		// profile.
		return (type == SocialType.Facebook || type == SocialType.Twitter);
	}

	@Override
	public String toString()
	{
		return getHeadKey() + ": " + getPostText();
	}

	/**
	 * update pic-url for facebook
	 */
	public void updateMediaPicURL()
	{
		if (type == SocialType.Facebook)
		{
			// Overwrites the Facebook picture with the link value, after which getMediaPicURL and
			// hasMediaPic work from the link. Other types are left unchanged.
			addValue("f_media_picture", getValue("f_media_link"));
		}
	}

}
