/*
 * Shows social posts as a list of per-platform items, each paired with the header record of its
 * profile. Header records from the "socialhead" data set go into a map keyed by social key.
 * displayList rebuilds posts from "socialv2" into the adapter's items, looking up each post's
 * header by its head key. The fragment registers for both data sets while visible and unregisters
 * when hidden, and data callbacks move onto the UI thread before touching views. displayList uses
 * the inflater and swipe layout set in onCreateView, so it can only run once the view exists.
 */
package com.pelrivo.android.saw.library.social.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.social.data.SocialDataObject;
import com.pelrivo.android.saw.library.social.data.SocialHeadDataObject;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment to present list of social posts {@link SocialDataObject}
 */
public class SocialFragment extends Fragment implements DataManager.IDataListener<BaseDataObject>, FragmentDataReceiver
{
	private static final String TAG = "SocialFragment";

	private LayoutInflater inflater;

	/**
	 * Filled in onCreate and on header refreshes and never cleared, so a later header with the
	 * same key replaces the earlier one.
	 */
	private Map<String, SocialHeadDataObject> socialHeadList;
	private List<SocialDataObject> socialList;
	private ListView listView;
	private ViewTypesListAdapter listAdapter;
	private List<IListItem> listItems;
	private SwipeRefreshLayout mSwipeRefreshLayout;


	public SocialFragment()
	{
		this.socialList = null;
		this.socialHeadList = null;
		listAdapter = null;
		listItems = null;
	}

	/**
	 * populate {@link #socialHeadList} from db
	 */
	private void populateSocialHeadList()
	{
		List<SocialHeadDataObject> socialHeadDataObjects = Application.getDataManager().getData("socialhead", null, SocialHeadDataObject.class);
		if (socialHeadDataObjects != null)
		{
			for (SocialHeadDataObject headObj : socialHeadDataObjects)
			{
				socialHeadList.put(headObj.getSocialKey(), headObj);
			}
		}
	}

	/**
	 * displays list of social posts
	 */
	protected void displayList()
	{
		socialList = Application.getDataManager().getData("socialv2", null, SocialDataObject.class);
		listItems.clear();

		// display list only if we have singles && heads
		if (socialList != null && !socialList.isEmpty() && !socialHeadList.isEmpty())
		{
			for (SocialDataObject obj : socialList)
			{
				// Posts of UnKnown type match no case and are skipped. A head key with no matching
				// header passes null to the item.
				switch (obj.getType())
				{
					case Facebook:
						listItems.add(new SocialListItemFacebook(this, inflater, socialHeadList.get(obj.getHeadKey()), obj));
						break;
					case Twitter:
						listItems.add(new SocialListItemTwitter(this, inflater, socialHeadList.get(obj.getHeadKey()), obj));
						break;
					case Instagram:
						listItems.add(new SocialListItemInstagram(this, inflater, socialHeadList.get(obj.getHeadKey()), obj));
						break;
				}
			}
		}
		else if (socialHeadList.isEmpty())
		{
			populateSocialHeadList();
		}

		// Stops the refresh indicator even when nothing was built, ending both a user pull and the
		// refresh set in onDataRefresh.
		mSwipeRefreshLayout.setRefreshing(false);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		listItems = new ArrayList<>();
		socialList = new ArrayList<>();
		socialHeadList = new HashMap<>();

		populateSocialHeadList();
		listAdapter = new ViewTypesListAdapter(ListItemType.SOCIAL_LIST.values().length, listItems);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;

		View view = inflater.inflate(R.layout.fragment_social, container, false);

		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(listAdapter);
		listView.setDivider(null);

		//noinspection ConstantConditions
		mSwipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		mSwipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.main_color));
		mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(false);

		return mSwipeRefreshLayout;
	}

	@Override
	public void onDataRefresh(final String dataKey, final DataContainer<BaseDataObject> dataContainer)
	{
		// Returns early when detached, since runOnUiThread needs the activity.
		if (getActivity() == null) {
			Log.d(TAG, "DataRefresh Called but fragment is not attached to Activity");
			return;
		}
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(getView() == null) {
					Log.d(TAG, "return in onDataRefresh as view is destroyed");
					return;
				}

				if (dataKey.equals("socialv2"))
				{
					// A new post set always rebuilds the list. Any other state rebuilds only while
					// the list is still empty. The indicator set here is cleared at the end of
					// displayList.
					if (DataContainer.DataState.NEW.equals(dataContainer.getDataState()) || listItems.size() == 0) {
						mSwipeRefreshLayout.setRefreshing(true);
						displayList();
					}
				}

				if (dataKey.equals("socialhead"))
				{
					// New headers are merged into the map, and the posts are rebuilt only if none
					// are shown yet, which covers posts that arrived before their headers.
					if (DataContainer.DataState.NEW.equals(dataContainer.getDataState())) {
						populateSocialHeadList();
						if (listItems.size() == 0) {
							displayList();
						}
					}
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		displayList();

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The Handler is created on the thread calling onRefresh, so displayList runs
				// there after the current callback returns.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						displayList();
					}
				});
			}
		});
	}

	@Override
	public void onVisibilityChange(boolean isVisible)
	{
		if (isVisible)
		{
			// Registration happens on each visible change and is undone in the else branch. The
			// view check skips the reload before the view exists, when onViewCreated builds the
			// list instead.
			Application.getDataManager().registerForData(this, "socialhead", true);
			Application.getDataManager().registerForData(this, "socialv2", true);
			if(getView() != null) {
				populateSocialHeadList();
				displayList();
			}

			// The cast requires the host activity to be a MainActivityBase. The current tab name
			// serves as the screen id for tracking.
			final String tabId = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
			// The title of the tab's config row, or an empty string when there is none.
			String title = ((MainActivityBase) getActivity()).getTabManagerHelper().getTabTitle(tabId);

			TrackingHelper.getInstance(getContext()).trackScreen(getContext(), tabId, title);
			TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(),
					"app-content", tabId);

		}
		else
		{
			Application.getDataManager().unregisterForData(this, "socialv2");
			Application.getDataManager().unregisterForData(this, "socialhead");
		}
	}

	private static boolean canListViewScrollUp(ListView listView) {
		return ViewCompat.canScrollVertically(listView, -1);
	}

	/**
	 * to be able to swipe down while/even list-view is empty
	 */
	public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout
	{
		public ListFragmentSwipeRefreshLayout(Context context)
		{
			super(context);
		}

		/**
		 * Overridden to properly signal when a 'swipe-to-refresh' is possible.
		 *
		 * @return true if the {@link ListView} is visible and can scroll up.
		 */
		@Override
		public boolean canChildScrollUp()
		{
			// Checks the ListView itself rather than the layout's direct child, the inflated root.
			// A negative direction asks whether the list can scroll toward its top, so a pull
			// starts a refresh only at the first row, and a hidden list never blocks it.
			if (listView.getVisibility() == View.VISIBLE)
			{
				return canListViewScrollUp(listView);
			}
			return false;
		}
	}

}
