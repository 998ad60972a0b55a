/*
 * Opens the "Web" tab and checks that its WebView loaded the server's home.html. A real HTTP fetch
 * confirms the served page links to programme.html. Robolectric's WebView follows no links, so the
 * test builds the history by hand. It then checks the back, forward, refresh and start buttons
 * against the shadow's current url, the forward button's selected state and the reload count.
 */
package com.pelrivo.android.saw.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebviewWithControlsFragmentTest {
	@Rule
	public AppRule appRule = new AppRule();

	@Test
	public void tabLoadsItsServedPageAndTheButtonsActOnIt() throws Exception {
		MainActivity activity = TabScreens.start();
		View screen = TabScreens.pick(activity, "Web", WebviewWithControlsFragment.class).getView();
		WebView webView = screen.findViewById(R.id.fragment_webview_webview);
		ShadowWebView page = shadowOf(webView);
		// Both urls share the static folder, so the page's relative link "programme.html" resolves
		// to the second one.
		String home = appRule.server.getBaseUrl() + "/static/home.html", programme = appRule.server.getBaseUrl() + "/static/programme.html";
		assertEquals(home, page.getLastLoadedUrl());
		try (InputStream in = new URL(home).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<a href=\"programme.html\">"));
		}

		// the visitor follows the page's link
		page.pushEntryToHistory(home);
		// After these two pushes the programme page is current and home sits one step back.
		page.pushEntryToHistory(programme);
		screen.findViewById(R.id.fragment_webview_backButton).performClick();
		assertEquals(home, webView.getOriginalUrl());
		// After going back, a selected forward button shows there is a page to go forward to.
		assertTrue(screen.findViewById(R.id.fragment_webview_forwardButton).isSelected());
		screen.findViewById(R.id.fragment_webview_forwardButton).performClick();
		assertEquals(programme, webView.getOriginalUrl());
		screen.findViewById(R.id.fragment_webview_refreshButton).performClick();
		// The count starts at zero, so one click must call reload exactly once.
		assertEquals(1, page.getReloadInvocations());
		screen.findViewById(R.id.fragment_webview_startButton).performClick();
		// Start returns to the home url, not just one step back.
		assertEquals(home, webView.getOriginalUrl());
	}
}
