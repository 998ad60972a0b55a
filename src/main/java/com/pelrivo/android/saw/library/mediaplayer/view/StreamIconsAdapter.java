/*
 * Pager adapter that builds one image view per stream plus four padding pages, so a pager can wrap
 * around between the first and the last stream. displayStreams creates every view up front from
 * the stream list and keeps them in streamViews. instantiateItem and destroyItem only add and
 * remove those prebuilt views from the container. Each view gets a bundled drawable derived from
 * the stream key as its dummy image, and it also gets the stream's player picture URL.
 */
package com.pelrivo.android.saw.library.mediaplayer.view;

import text.StringUtils;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import androidx.viewpager.widget.PagerAdapter;

import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;

import java.util.ArrayList;
import java.util.List;

public class StreamIconsAdapter extends PagerAdapter implements OnClickListener {

    private static final String TAG = "StreamIconsAdapter";

    /**
     * Used to create the views and to look up drawables by name.
     */
    Context context;

    private List<StreamDataObject> streamList;
    /**
     * Rebuilt by displayStreams. Its index order is the page order, and it stays empty when there
     * are no streams.
     */
    private List<AsyncImageView> streamViews = null;

    /**
     * Relies on streamViews already being built, which the constructor ensures.
     */
    void refreshStreamIcons() {
        Log.w(TAG, "refreshStreamIcons");
        for (AsyncImageView v : streamViews) {
            v.refresh();
        }
    }

    /**
     * The list is kept by reference and turned into views immediately; later edits to it only show
     * after displayStreams is called again.
     */
    StreamIconsAdapter(Context context, List<StreamDataObject> streams) {
        this.context = context;
        this.streamList = streams;
        displayStreams();
    }

	@Override
	public int getCount() {
        Log.w(TAG, "getCount");
        return streamViews.size();
    }

	@Override
	public boolean isViewFromObject(View view, Object object) {
        Log.w(TAG, "isViewFromObject");
		// Each page key is the view itself, so an identity comparison is enough.
		return view == (AsyncImageView) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
        Log.w(TAG, "instantiateItem - Position: "+position);
		// Inserts the prebuilt view at child index 0 and returns the view itself as the page key.
		container.addView(streamViews.get(position), 0);
	    return streamViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        Log.w(TAG, "destroyItem - Position: "+position);
		container.removeView((AsyncImageView) object);
	}

    @Override
    public void onClick(View v) {

    }

    public void displayStreams(){

        // Reuses the same list object, so each rebuild replaces the pages instead of appending to
        // them.
        if (streamViews == null) {
            streamViews = new ArrayList<>();
        } else
            streamViews.clear();

        // Padding indexes are clamped, so a single stream fills every padding page itself.
        if (streamList != null && streamList.size() > 0) {
            // Example with 5 streams: beforeLast is 3 and second is 1, giving the pages s3, s4, s0
            // to s4, s0, s1, nine in all. With 2 streams the pages are s0, s1, s0, s1, s0, s1.
            int beforeLast = Math.max(this.streamList.size() - 2, 0);
            int second = Math.min(1, this.streamList.size() - 1);
            //Add Dummy View for getting into cycle between first and last fragment

            AsyncImageView aiv = new AsyncImageView(context);
            aiv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // The drawable name is "icon_stream_" plus the key lowercased with dashes turned into
            // underscores, so the key "News-1" looks up icon_stream_news_1. getIdentifier returns
            // 0 when no such drawable exists, and then no dummy is set.
            if (context.getResources().getIdentifier("icon_stream_" + this.streamList.get(beforeLast).getKey().toLowerCase().replace("-", "_"), "drawable",
                    context.getPackageName()) != 0)
                aiv.setDummy(context.getResources().getDrawable(context.getResources().getIdentifier("icon_stream_" + this.streamList.get(beforeLast).getKey().toLowerCase().replace("-", "_"), "drawable",
                        context.getPackageName())));

            // An empty picture URL is passed on as null instead of being skipped, so setImageURL
            // is called once for each view.
            if (!StringUtils.isEmpty(this.streamList.get(beforeLast).getPlayerPic())) {
                Log.v(TAG, this.streamList.get(beforeLast).getName() + " Icon Set to : " + this.streamList.get(beforeLast).getPlayerPic());
                aiv.setImageURL(this.streamList.get(beforeLast).getPlayerPic());
            } else {
                aiv.setImageURL(null);
            }

            // Page 0 shows the second-to-last stream.
            streamViews.add(aiv);

            aiv = new AsyncImageView(context);
            aiv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            if (context.getResources().getIdentifier("icon_stream_" + this.streamList.get(this.streamList.size() - 1).getKey().toLowerCase().replace("-", "_"), "drawable",
                    context.getPackageName()) != 0)
                aiv.setDummy(context.getResources().getDrawable(context.getResources().getIdentifier("icon_stream_" + this.streamList.get(this.streamList.size() - 1).getKey().toLowerCase().replace("-", "_"), "drawable",
                        context.getPackageName())));

            if (!StringUtils.isEmpty(this.streamList.get(this.streamList.size() - 1).getPlayerPic())) {
                Log.v(TAG, this.streamList.get(this.streamList.size() - 1).getName() + " Icon Set to : " + this.streamList.get(this.streamList.size() - 1).getPlayerPic());
                aiv.setImageURL(this.streamList.get(this.streamList.size() - 1).getPlayerPic());
            } else {
                aiv.setImageURL(null);
            }

            // Page 1 shows the last stream.
            streamViews.add(aiv);

            for (StreamDataObject s : streamList) {

                aiv = new AsyncImageView(context);
                aiv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                if (context.getResources().getIdentifier("icon_stream_" + s.getKey().toLowerCase().replace("-", "_"), "drawable",
                        context.getPackageName()) != 0)
                    aiv.setDummy(context.getResources().getDrawable(context.getResources().getIdentifier("icon_stream_" + s.getKey().toLowerCase().replace("-", "_"), "drawable",
                            context.getPackageName())));

                if (!StringUtils.isEmpty(s.getPlayerPic())) {
                    Log.v(TAG, s.getName() + " Icon Set to : " + s.getPlayerPic());
                    aiv.setImageURL(s.getPlayerPic());
                } else {
                    aiv.setImageURL(null);
                }

                // Only the N real pages get the click listener; the four padding pages have none.
                aiv.setOnClickListener(this);

                streamViews.add(aiv);
            }

            aiv = new AsyncImageView(context);
            aiv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            if (context.getResources().getIdentifier("icon_stream_" + this.streamList.get(0).getKey().toLowerCase().replace("-", "_"), "drawable",
                    context.getPackageName()) != 0)
                aiv.setDummy(context.getResources().getDrawable(context.getResources().getIdentifier("icon_stream_" + this.streamList.get(0).getKey().toLowerCase().replace("-", "_"), "drawable",
                        context.getPackageName())));

            if (!StringUtils.isEmpty(this.streamList.get(0).getPlayerPic())) {
                Log.v(TAG, this.streamList.get(0).getName() + " Icon Set to : " + this.streamList.get(0).getPlayerPic());
                aiv.setImageURL(this.streamList.get(0).getPlayerPic());
            } else {
                aiv.setImageURL(null);
            }

            // Page N + 2 repeats the first stream.
            streamViews.add(aiv);

            aiv = new AsyncImageView(context);
            aiv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            if (context.getResources().getIdentifier("icon_stream_" + this.streamList.get(second).getKey().toLowerCase().replace("-", "_"), "drawable",
                    context.getPackageName()) != 0)
                aiv.setDummy(context.getResources().getDrawable(context.getResources().getIdentifier("icon_stream_" + this.streamList.get(second).getKey().toLowerCase().replace("-", "_"), "drawable",
                        context.getPackageName())));

            if (!StringUtils.isEmpty(this.streamList.get(second).getPlayerPic())) {
                Log.v(TAG, this.streamList.get(second).getName() + " Icon Set to : " + this.streamList.get(second).getPlayerPic());
                aiv.setImageURL(this.streamList.get(second).getPlayerPic());
            } else {
                aiv.setImageURL(null);
            }

            // Page N + 3 repeats the second stream.
            streamViews.add(aiv);

            // Only reached when views were built; a null or empty list leaves streamViews cleared
            // without notifying the pager.
            notifyDataSetChanged();


        }
    }
}
