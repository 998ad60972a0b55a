package com.pelrivo.android.saw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (README): the content server stand-in on 127.0.0.1, the Application of the
 * manifest and MainActivity, run by Robolectric; prints the texts the screen shows and writes a
 * picture of it to target/start.png, then taps the first stream and prints the events the analytics
 * SDK sent to its stand-in. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the Application is made once the content server runs
public class StartApp {
	@Rule
	public AppRule appRule = new AppRule();

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both must hold: the player tab is current, and the Player has a stream.
		AppRule.await("the player tab and the current stream", () -> "player".equals(activity.getTabManagerHelper().tabManager.getCurrentTabName())
				&& Player.getInstance().dataObject() != null);
		// the app runs on, its clock with it, until the now-playing poll (every 5 s) names the song: for at most 10 s
		for (long end = System.currentTimeMillis() + 10000; ((TextView) activity.findViewById(R.id.mini_player_title)).length() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Each step moves the looper clock 100 ms for 20 ms of real sleep. The 5 s poll falls
			// due after about 50 steps, about a second of real time.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("The screen shows:");
		print(root);
		// The bitmap takes the decor view's laid-out size. A width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Its result is not checked: mkdirs returns false when target already exists.
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
		// a tap on the first stream of the grid starts it, as the user's would; ExoPlayer works on its
		// own threads: the main looper and its clock run in steps until the SDK got the stream's start
		((RecyclerView) activity.findViewById(R.id.radio_recycle_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
		// There is a 30 s real-time limit. Each step moves the clock 100 ms and sleeps 5 ms, so
		// network reads on ExoPlayer's threads get some real time too.
		for (long end = System.currentTimeMillis() + 30000; appRule.server.sdkEvents.stream().noneMatch(e -> e.contains("streamPlay")) && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		System.out.println("The analytics SDK's stand-in received:");
		for (String event : appRule.server.sdkEvents) {
			// optString gives "" for a missing field instead of throwing, so events without these
			// fields still print.
			JSONObject json = new JSONObject(event);
			System.out.println("  " + json.optString("ope_event_type") + " " + json.optString("ope_item_uri"));
		}
	}

	private static void print(View view) {
		// Hidden views and views with no area on screen are skipped, together with all their
		// children.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
