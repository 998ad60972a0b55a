/*
 * Abstract player widget that mirrors the state of the shared Player singleton in a cover image, a
 * scrolling title and subtitle, a play/stop control and an optional buffering spinner. Subclasses
 * lay out the views in init, which the constructors call before baseInit fills the initial text
 * from the current data object. While the view is attached to a window it listens for stream
 * start, stop, error, buffering and live data updates. Each event either toggles the control's
 * activated state or redraws the details. The channel, headset, network and DAB data callbacks
 * here only log; the DAB playback callbacks also toggle the control.
 */
package com.pelrivo.android.saw.library.mediaplayer.view;

import text.StringUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.ChannelListener;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBChannelSignal;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerDataChanged;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerEvent;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.HeadSetListener;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamBuffering;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamDataChanged;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamError;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStart;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStop;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.util.Internet;
import com.pelrivo.android.saw.library.util.RoundedImageTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public abstract class PlayerView extends RelativeLayout implements OnStreamDataChanged, OnStreamStart, OnStreamStop, OnStreamError, OnStreamBuffering,
                                                                    DMBPlayerDataChanged, DMBChannelSignal, DMBPlayerEvent, ChannelListener,
                                                                    HeadSetListener, Internet.NetworkStateReceiverListener {

    /**
     * Set by the subclass in init. title, subTitle and mainControl are dereferenced without
     * checks, while cover and bufferingCircle are checked for null before use.
     */
    ImageView cover;
    /**
     * Rounding factor passed to RoundedImageTransformation for the cover; MiniPlayer sets it to
     * 0.05.
     */
    float coverRoundFactor;
    TextView title;
    TextView subTitle;
    ImageView mainControl;
    ProgressBar bufferingCircle;
    FrameLayout adContainer;

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init must run before baseInit, because baseInit reads the views that init assigns. init runs
     * inside this constructor, before any subclass field initializers, so it must not depend on
     * them.
     */
    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        baseInit();
    }

    @TargetApi(21)
    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        baseInit();
    }

    private void baseInit() {

        // Enable text ticker for title and subtitle
        title.setSelected(true);
        subTitle.setSelected(true);

        // With a current data object, the text and the control state come from it, and activated
        // means not playing. With no data object, the control starts activated, which is the idle
        // state.
        if (Player.getInstance().dataObject() != null) {
            title.setText(Player.getInstance().dataObject().getTitle());
            subTitle.setText(Player.getInstance().dataObject().getSubTitle());
            mainControl.setActivated(!Player.getInstance().dataObject().isPlaying());
        }
        else {
            mainControl.setActivated(true);
        }

        mainControl.setOnClickListener(mainControlClick);
    }

    /**
     * Toggles playback on the current data object: it stops when playing and otherwise plays with
     * this view's context. It does nothing when there is no data object.
     */
    View.OnClickListener mainControlClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Player.getInstance() != null && Player.getInstance().dataObject() != null) {
                if (Player.getInstance().dataObject().isPlaying()) Player.getInstance().dataObject().stop(true);
                else Player.getInstance().dataObject().play(getContext());
            }
        }
    };

    /**
     * Subclass hook that inflates the layout and assigns the view fields; it runs inside the
     * constructor.
     */
    abstract void init();

    /**
     * Start, stop, error and buffering events are received for every stream type, but data changes
     * only for LIVE streams.
     */
    private void registerListeners() {
        Internet.addListener(this);
        Player.getInstance().registerForStreamStart(this, null);
        Player.getInstance().registerForStreamStop(this, null);
        Player.getInstance().registerForStreamError(this, null);
        Player.getInstance().registerForStreamBuffering(this, null);
        Player.getInstance().registerForDataChange(this, StreamType.LIVE);
    }

    /**
     * Removes this view from the five Player registrations made in registerListeners.
     */
    private void unRegisterListeners() {
        Player.getInstance().unregisterForStreamStart(this);
        Player.getInstance().unregisterForStreamStop(this);
        Player.getInstance().unregisterForStreamError(this);
        Player.getInstance().unregisterForStreamBuffering(this);
        Player.getInstance().unregisterForDataChange(this);
    }

    @Override
    public void networkAvailable() {
        Log.i("DABPlayer", "Internet Connected");
    }

    @Override
    public void networkUnavailable() {
        Log.i("DABPlayer", "Internet Disconnected");
    }

    /**
     * Registers first and then asks the Application to update the stream info, so the view is
     * already listening when that update is requested.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerListeners();

        Application.getInstance().updateStreamInfoNow();
    }

    @Override
    public void onChannelFound() {
        Log.i("DABPlayer", "onChannelFound");
    }

    @Override
    public void onChannelLost() {
        Log.i("DABPlayer", "onChannelFound");
    }

    @Override
    public void onChannelNotFound() {
        Log.i("DABPlayer", "onChannelNotFound");
    }

    @Override
    public void onChannelScanProgressChanged(boolean finished, int progress) {
        Log.i("DABPlayer", "onChannelScanProgressChanged: isScanning:" + finished + ", progress:" + progress);
    }

    @Override
    public void onChannelSignalReceived(ArrayList<DABChannel> channelslist) {
        Log.i("DABPlayer", "onChannelSignalReceived: channels count:" + channelslist.size());
    }

    /**
     * The DAB callbacks follow the same control convention as the stream events: activated when
     * stopped or failed, not activated while preparing or playing.
     */
    @Override
    public void onDABError() {
        Log.i("DABPlayer", "onDABError");
        mainControl.setActivated(true);
    }

    @Override
    public void onDABPrepare(boolean dmbprepare) {
        Log.i("DABPlayer", "onDABPrepare");
        mainControl.setActivated(false);
    }

    @Override
    public void onDABStart() {
        Log.i("DABPlayer", "onDABStart");
        mainControl.setActivated(false);
    }

    @Override
    public void onDABStop() {
        Log.i("DABPlayer", "onDABStop");
        mainControl.setActivated(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach pairs with registering on attach, so a view that is attached
        // again later registers again.
        super.onDetachedFromWindow();
        unRegisterListeners();
    }

    @Override
    public void onHeadSetPlugged() {
        Log.i("DABPlayer", "onHeadSetPlugged");
    }

    @Override
    public void onHeadSetUnplugged() {
        Log.i("DABPlayer", "onHeadSetUnplugged");
    }

    @Override
    public void onImageChanged(Bitmap image) {
        Log.i("DABPlayer", "onTextChanged");
    }

    /**
     * The spinner is optional; a subclass without one leaves bufferingCircle null, and buffering
     * events then change nothing.
     */
    @Override
    public void onStreamBuffering(PlayableDataObject dataObject, boolean isBuffering) {
        if (bufferingCircle != null) {
            bufferingCircle.setVisibility(isBuffering ? VISIBLE : GONE);
        }
    }

    @Override
    public void onStreamDataChanged(PlayableDataObject updatedDataObject) {
    }

    /**
     * Only this update callback redraws the details; onStreamDataChanged and onStreamTypeChanged
     * do nothing here.
     */
    @Override
    public void onStreamDataUpdated(PlayableDataObject dataObject) {
        updatePlayingDetails(dataObject);
    }

    @Override
    public void onStreamError(PlayableDataObject dataObject, String errorMessage, Throwable throwable) {
        mainControl.setActivated(true);
    }

    @Override
    public void onStreamStart(PlayableDataObject dataObject) {
        mainControl.setActivated(false);
    }

    @Override
    public void onStreamStartFailed(PlayableDataObject dataObject) {
        mainControl.setActivated(true);
    }

    @Override
    public void onStreamStopped(PlayableDataObject dataObject, boolean completed) {
        mainControl.setActivated(true);
    }

    @Override
    public void onStreamTypeChanged(StreamType streamType) {
    }

    @Override
    public void onTextChanged(String text) {
        Log.i("DABPlayer", "onTextChanged: text:" +text);
    }

    /**
     * Redraws the text and the cover from a data object and ignores null. Subclass overrides such
     * as MiniPlayer's call it through super first.
     */
    public void updatePlayingDetails(final PlayableDataObject updatedDataObject) {
        if (updatedDataObject != null) {
            // The title is parsed as HTML, so entities and tags render as formatted text, and an
            // empty title clears the field. The subtitle is set as plain text.
            if(StringUtils.isNotEmpty(updatedDataObject.getTitle())) {
                title.setText(Html.fromHtml(updatedDataObject.getTitle()));
            }else {
                title.setText("");
            }

            subTitle.setText(updatedDataObject.getSubTitle());

            // Set mainControl icon by playing type
            mainControl.setSelected(updatedDataObject.type() == StreamType.PODCAST);

            if (cover != null) {
                // Before layout the cover height is 0, so a size is picked from the view's tag: no
                // tag gives 200, "mini_player_cover" gives 46, "popup_player_cover" gives 300, and
                // any other tag keeps 0. The same value is used for both sides of the resize, so
                // the cover loads as a square.
                int height = cover.getHeight();
                if(height == 0){
                    if(cover.getTag() == null){
                        height = 200;
                    }
                    else if((cover.getTag() instanceof String) && StringUtils.isSame(String.valueOf(cover.getTag()),"mini_player_cover")){
                        height = 46;
                    }
                    else if((cover.getTag() instanceof String) && StringUtils.isSame(String.valueOf(cover.getTag()),"popup_player_cover")){
                        height = 300;
                    }
                }
                // Copied into a final local so the Runnable below can capture it.
                final int finalHeight = height;
                // The load is posted 200 ms later on the cover view. The fallback resource serves
                // as both placeholder and error image, and centerCrop with resize produces a
                // finalHeight square before the rounding transform is applied.
                cover.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Picasso.get()
                                .load(updatedDataObject.getCover())
                                .placeholder(updatedDataObject.getCoverFallbackResource(getContext()))
                                .error(updatedDataObject.getCoverFallbackResource(getContext()))
                                .centerCrop()
                                .resize(finalHeight, finalHeight)
                                .transform(new RoundedImageTransformation(coverRoundFactor))
                                .into(cover);
                    }
                }, 200);
            }
        }
    }
}
