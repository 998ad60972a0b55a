/*
 * Compact player bar that inflates its own layout into the view fields PlayerView declares, and
 * opens the popup player when tapped. Construction goes through PlayerView, which calls init
 * before baseInit, so init has to assign title, subTitle and mainControl first. For LIVE streams
 * on a channel that ChannelHelper.isMusikWelt accepts, it also recolors the control icon and the
 * bar background for each stream key.
 */
package com.pelrivo.android.saw.library.mediaplayer.view;

import text.StringUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.util.ChannelHelper;

public class MiniPlayer extends PlayerView {

    public MiniPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MiniPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    void init() {
        // Inflates the mini player layout with this view as parent, so the findViewById lookups
        // below search the inflated children.
        View.inflate(getContext(), ResourceIds.layout.mini_player, this);
        cover = (ImageView) findViewById(ResourceIds.id.mini_player_cover);
        // Corner rounding factor that updatePlayingDetails passes to RoundedImageTransformation
        // when it loads the cover.
        coverRoundFactor = 0.05f;
        title = (TextView) findViewById(ResourceIds.id.mini_player_title);
        subTitle = (TextView) findViewById(ResourceIds.id.mini_player_sub_title);
        mainControl = (ImageView) findViewById(ResourceIds.id.mini_player_main_control);
        bufferingCircle = (ProgressBar) findViewById(ResourceIds.id.mini_player_buffering_circle);
        // The mini layout has no ad area, so adContainer stays null.
        adContainer = null;

        // Tapping the bar requires the view's context to be a MainActivity, whose popup player is
        // then shown.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getContext()).getPopupPlayer().show();
            }
        });
    }

    @Override
    public void updatePlayingDetails(PlayableDataObject updatedDataObject) {
        // The base class fills title, subtitle and cover first; the LIVE branch below only adds
        // the control icon and the background.
        super.updatePlayingDetails(updatedDataObject);
        if(updatedDataObject.type() == StreamType.LIVE && ChannelHelper.isMusikWelt(getContext())) {
            mainControl.setImageDrawable(Application.getResourceHelper().getMiniPlayerMainControlDrawable(getContext(), updatedDataObject.getKey()));
            // A non-empty color string from the data object takes priority and goes through
            // Color.parseColor; otherwise the resource helper supplies a color for the stream key.
            if(StringUtils.isNotEmpty(updatedDataObject.getColor())){
                this.setBackgroundColor(Color.parseColor(updatedDataObject.getColor()));
            }
            else{
                this.setBackgroundColor(Application.getResourceHelper().getForegroundColor(getContext(), updatedDataObject.getKey()));
            }
        }
    }
}
