/*
 * Checks the Social tab's list of stored posts. It waits for the synced posts and profiles, then
 * checks that each of the three rows uses its network's layout and shows its profile and text. A
 * tapped post opens its URL in the overlay dialog's WebView. Two more posts are then stored and a
 * refresh is triggered, and the test checks the new first row's text and time and the GIF post's
 * button.
 */
package com.pelrivo.android.saw.library.social.view;

import static com.pelrivo.android.saw.library.TabScreens.find;
import static com.pelrivo.android.saw.library.TabScreens.pick;
import static com.pelrivo.android.saw.library.TabScreens.row;
import static com.pelrivo.android.saw.library.TabScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.util.AsyncImageViewGIF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	@Rule
	public AppRule appRule = new AppRule();

	/** The row is of the layout holding the view, starts with the profile name, holds the text. */
	private static void assertRow(ListView list, int position, int typeViewId, String profile, String text) {
		// The row's texts come as one string, used both for the check and as the failure message.
		String texts = text(row(list, position));
		// The given view id tells which row layout was used: the row must contain it, begin with
		// the profile name and contain the text.
		assertTrue(texts, row(list, position).findViewById(typeViewId) != null && texts.startsWith(profile) && texts.contains(text));
	}

	// The served posts show as Facebook, Twitter and Instagram rows with their profiles; a tap
	// opens the post in the detail overlay; pulling to refresh shows the posts stored since, with
	// their time on the 24-hour clock, a GIF post with its GIF button over the picture.
	@Test
	public void postsShowOpenInTheOverlayAndRefresh() throws Exception {
		MainActivity activity = TabScreens.start();
		// Both stores, the posts and the profile heads, must hold three entries before the tab
		// opens, so the list is built from the synced data.
		AppRule.await("the synced posts", () -> Application.getDataManager().getData("socialv2", BaseDataObject.class).size() == 3
				&& Application.getDataManager().getData("socialhead", BaseDataObject.class).size() == 3);
		SocialFragment social = pick(activity, "Social", SocialFragment.class);
		ListView list = social.getView().findViewById(R.id.list_view);
		AppRule.await("the posts", () -> list.getAdapter().getCount() == 3);
		assertRow(list, 0, R.id.listitem_facebook_like_count, "Radio on Facebook|", "Our summer festival starts today.|Festival programme|All acts and times|12 Gefällt mir|3 Kommentare|");
		assertRow(list, 1, R.id.listitem_twitter_retweet_count, "Radio on Twitter|", "New in the playlist this week.|7 Likes|Kommentieren|");
		assertRow(list, 2, R.id.listitem_social_instagram_post_pic, "Radio on Instagram|", "Backstage at the studio.|40 Gefällt mir|5 Kommentare|");

		row(list, 1).performClick();
		// The overlay is the latest dialog. Its WebView, found in the dialog's view tree, must
		// have loaded the tapped post's status URL.
		WebView overlay = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		assertEquals("https://twitter.com/example_account/status/2001", shadowOf(overlay).getLastLoadedUrl());

		Map<String, String> post = new HashMap<>();
		post.put("typ", "socialv2");
		post.put("did", "4");
		post.put("k1", "twitter");
		post.put("k2", "2002");
		// sort holds the negated epoch seconds of a local time. After the refresh this post is the
		// first row and shows that time on the 24-hour clock.
		post.put("sort", "-" + LocalDateTime.of(2025, 1, 2, 14, 0).atZone(ZoneId.systemDefault()).toEpochSecond());
		post.put("data", "{\"id_user\":\"radiotweets\",\"text\":\"Tonight live from the festival.\"}");
		Application.getDataManager().insertData("socialv2", new BaseDataObject("4", null, null, post));
		// The GIF post copies the first post's fields and then replaces its id, type, sort and
		// data. Its data links a GIF and a picture on the test server.
		Map<String, String> gif = new HashMap<>(post);
		gif.put("did", "5");
		gif.put("k1", "fbpost");
		gif.put("sort", "-1735800000");
		gif.put("data", "{\"id_page\":\"radiopage\",\"type\":\"photo\",\"full_picture\":\"" + appRule.server.getBaseUrl() + "/static/image.png?gif\",\"link\":\"" + appRule.server.getBaseUrl() + "/static/dance.gif\"}");
		Application.getDataManager().insertData("socialv2", new BaseDataObject("5", null, null, gif));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) social.getView();
		// SwipeRefreshLayout keeps its refresh listener in the private field mListener. Calling it
		// directly runs the fragment's refresh as a pull would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		AppRule.await("the new posts", () -> list.getAdapter().getCount() == 5);
		assertTrue(text(row(list, 0)), text(row(list, 0)).contains("Tonight live from the festival.|") && text(row(list, 0)).contains("02.01.25, 14:00|"));
		// the shown GIF post: its button stays on top of the picture once that has loaded
		AsyncImageViewGIF pic = list.getChildAt(1).findViewById(R.id.listitem_social_post_pic);
		AppRule.await("the GIF post's picture", pic::isImageLoaded);
		assertEquals(Button.class, pic.getChildAt(pic.getChildCount() - 1).getClass());
	}
}
