package com.pelrivo.android.saw.library.listitem;

/**
 * View types of the list items, one enum per list; an item's view type is its constant's ordinal
 * and a list's view type count is the number of its constants.
 */
public class ListItemType {

	/** Lists of one kind of row, with ad rows (AdlistListItem: 1) between them. */
	public enum SINGLE_ITEM_TYPE_LIST {
		/**
		 * Order matters: the ordinals are the view types, so AD_ITEM must stay 1 for
		 * AdlistListItem.
		 */
		ITEM, AD_ITEM
	}

	public enum SETTINGS_LIST {
		TOGGLE_ITEM, DETAILS_ITEM
	}

	public enum VOTING_ANSWER_LIST {
		VOTING_ANSWER_ITEM
	}

	public enum SOCIAL_LIST {
		FACEBOOK_ITEM, INSTAGRAM_ITEM, TWITTER_ITEM
	}

	public enum PODCAST_DETAIL_LIST {
		HEADER_ITEM, EPISODE_ITEM
	}
}
