/*
 * Wraps a generic data record as the header for one social profile. The kind in "k1" becomes a
 * SocialType, and the JSON under "data" supplies the display name, the picture and, for Twitter
 * and Instagram only, a short name. The fragment keys these headers by getSocialKey ("k2") and
 * matches posts to them through each post's head key.
 */
package com.pelrivo.android.saw.library.social.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;

import org.json.JSONException;
import org.json.JSONObject;

/** data object for social header */
public class SocialHeadDataObject extends BaseDataObject
{
	private static final String TAG = "SocialHeadDataObject";

	/**
	 * Stays null when "k1" is empty or is not one of the three recognised kinds. Unlike posts,
	 * there is no UnKnown fallback.
	 */
	private SocialDataObject.SocialType type;

	public SocialHeadDataObject(BaseDataObject baseObject)
	{
		super(baseObject.getId(), baseObject.getParent(), baseObject.getChildren(), baseObject.getValues());

		String sType = getValue("k1");
		if (StringUtils.isNotEmpty(sType))
		{
			if (sType.equals("fb"))
			{
				type = SocialDataObject.SocialType.Facebook;
			}
			else if (sType.equals("twitter"))
			{
				type = SocialDataObject.SocialType.Twitter;
			}
			else if (sType.equals("instagram"))
			{
				type = SocialDataObject.SocialType.Instagram;
			}
		}

		String data = getValue("data");
		if (StringUtils.isNotEmpty(data))
		{
			try
			{
				JSONObject dataJSON = new JSONObject(data);

				// The JSON field "t" is stored as "name", which getName and toString return.
				if (dataJSON.has("t"))
				{
					addValue("name", dataJSON.getString("t"));
				}

				if (dataJSON.has("pic"))
				{
					addValue("pic", dataJSON.getString("pic"));
				}

				if (type != SocialDataObject.SocialType.Facebook)
				{
					if (type == SocialDataObject.SocialType.Twitter || type == SocialDataObject.SocialType.Instagram)
					{
						if (dataJSON.has("n"))
						{
							addValue("short_name", dataJSON.getString("n"));
						}
					}
				}
			}
			catch (JSONException e)
			{
				Log.w(TAG, "can't convert: " + data);
			}
		}
	}

	/**
	 * getter
	 *
	 * @return social profile- name
	 */
	public String getName()
	{
		return getValue("name");
	}

	/**
	 * @return profile pic
	 */
	public String getPicURL()
	{
		return getValue("pic");
	}

	/**
	 * @return short name for the soc. profile
	 */
	public String getShortName()
	{
		return getValue("short_name");
	}

	/**
	 * @return soc. key
	 */
	public String getSocialKey()
	{
		return getValue("k2");
	}

	/**
	 * @return dataobject's type
	 */
	public SocialDataObject.SocialType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return getName();
	}

}
