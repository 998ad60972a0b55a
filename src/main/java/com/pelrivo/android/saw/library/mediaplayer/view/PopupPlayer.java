/*
 * Runs the slide-up full player panel over the main activity and switches it between a live layout
 * (stream carousel, ad, stream header and banner) and a podcast layout (seek bar, skip and
 * 30-second controls, back-to-radio button). It reads and drives the Player singleton and the
 * Application's stream list, and reacts to playback, network and channel callbacks inherited from
 * PlayerView. The podcastMode, adView and carouselVisibility fields carry the current layout
 * between these callbacks. init must have inflated the layout and bound the views before any other
 * method runs, because they all look views up with findViewById. Which parts are shown depends on
 * the ChannelHelper channel checks.
 */
package com.pelrivo.android.saw.library.mediaplayer.view;

import text.StringUtils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.util.DataHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.fragment.WebviewWithControlsFragment;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.position.PlayerPosition;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.podcast.ZPreferences;
import com.pelrivo.android.saw.library.podcast.view.PodcastDetailFragment;
import com.pelrivo.android.saw.library.sleeptimer.util.SleepTimerManager;
import com.pelrivo.android.saw.library.sleeptimer.util.SleepTimerState;
import com.pelrivo.android.saw.library.sleeptimer.view.PopupTimer;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.Internet;
import com.pelrivo.android.saw.library.util.StreamAdapter;
import com.pelrivo.android.saw.library.util.TrackingHelper;
import com.mig35.carousellayoutmanager.CarouselLayoutManager;
import com.mig35.carousellayoutmanager.CenterScrollListener;
import com.mig35.carousellayoutmanager.DefaultChildSelectionListener;
import com.mig35.carousellayoutmanager.ItemTransformation;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupPlayer extends PlayerView {

  private static final String TAG = PopupPlayer.class.getSimpleName();
  /**
   * A Boolean object that stays null until switchViewToLive or switchViewToPodCast first sets it;
   * updatePlayingDetails treats null as needing a switch in either direction.
   */
  Boolean podcastMode;
  SeekBar seekBar;
  TextView seekBarLeftText;
  TextView seekBarRightText;
  PopupTimer popupTimer;
  ImageView switchToRadio;
  ImageView toggleDAB;
  /**
   * Lays out the stream carousel; its center item index is what getSelectedDataObject reads and
   * what updatePlayingDetails scrolls to.
   */
  CarouselLayoutManager streamCarouselManager;
  /**
   * Created lazily by loadAd and set back to null by removePlacementView, so null means no ad view
   * is attached to adContainer.
   */
  AdManagerAdView adView;
  StreamAdapter streamAdapter;
  /**
   * Holds whichever dialog showDABDialog or showOkDialog created last; each call replaces the
   * reference.
   */
  AlertDialog dialogOnUnplug;

  /**
   * Raw screen Y of the finger at ACTION_DOWN, the origin for measuring a downward drag in
   * onTouchEvent.
   */
  private int startTop;
  /**
   * Chosen once per channel in init and reapplied by switchViewToLive, so leaving podcast mode
   * restores the channel's carousel visibility rather than always showing the carousel.
   */
  private int carouselVisibility;

  public PopupPlayer(Context context, AttributeSet attr) {
    super(context,attr);
  }

  public PopupPlayer(Context context, AttributeSet attr, int defStyleAttr) {
    super(context,attr,defStyleAttr);
  }

  @TargetApi(21)
  public PopupPlayer(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
    super(context,attr,defStyleAttr,defStyleRes);
  }

  /**
   * Looks the stream up by its key in the Application and starts it; the "startstream" banner
   * deeplink uses this.
   */
  private void startStreamFromDeeplink(String streamKey) {
        Application.getInstance().getStreamDataObjectBasedOnKey(streamKey).play(getContext());
    }

  /**
   * Acts only while the toggle is not activated: it flips the selected state and stores that state
   * as the preferDABStream setting.
   */
  private void toggleDAB() {
    if(!toggleDAB.isActivated()){
      toggleDAB.setSelected(!toggleDAB.isSelected());
      ZPreferences.with(getContext()).putBoolean(getResources().getString(R.string
          .setting_key_preferDABStream),toggleDAB.isSelected());
      // The restart comes after the preference write, so the stream is restarted with the new
      // value already stored; only a live stream that is currently playing is restarted, and the
      // cast relies on live data objects being StreamDataObject instances.
      if(Player.getInstance().dataObject()!=null && Player.getInstance().dataObject().isPlaying()
          && Player.getInstance().dataObject().type()== StreamType.LIVE){
          ((StreamDataObject)Player.getInstance().dataObject()).restart(getContext());
      }
    }
  }


  /**
   * Reads key "k2" from the config entry selected by k1 and returns "" whenever it is empty or
   * null, so callers get one value for the no-setting case.
   */
  private String getPhoneVisibility(String k1) {
    Map<String, String> map = new HashMap<>();
    map.put("k1", k1);
    List<ConfigDataObject> configDataObject = Application.getDataManager().getData("config", "data", map, ConfigDataObject.class);
    String result = DataHelper.getSingleData(configDataObject, "k2", "");
    if(StringUtils.isEmpty(result)){
      return "";
    }
    return result;
  }


  /**
   * podcastMode must have been set by a view switch first, because unboxing a null Boolean throws
   * NullPointerException; in podcast mode the result is whatever the Player currently holds, which
   * callers elsewhere check for null.
   */
  public PlayableDataObject getSelectedDataObject() {
    if(podcastMode){
      return Player.getInstance().dataObject();
    } else {
      // In live mode the selection is the stream list entry at the carousel's center position, which
      // expects the carousel and the stream list to be in the same order.
      return Application.getInstance().getStreamList().get(streamCarouselManager.getCenterItemPosition());
    }
  }

  /**
   * Slides the panel out, unselects the activity's custom menu items and re-shows the items of a
   * podcast detail tab; the casts require the context to be a MainActivityBase.
   */
  public void hide() {
    Animation slide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
    startAnimation(slide);
    // Visibility changes at once, so isShown reports false even while the slide-out is still
    // running.
    setVisibility(View.INVISIBLE);
    slide.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // A drag in onTouchEvent leaves the view translated; resetting it here makes the next show
        // start from the resting position instead of the dragged offset.
        PopupPlayer.this.setTranslationY(0f);
      }
    });
    ((MainActivityBase) getContext()).getTabManagerHelper().unselectCustomMenuItems();
    //Show the podcast list items again
    Fragment currentTabFragment = ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.getCurrentFragment();
    // Only a PodcastDetailFragment has list items to bring back; any other tab fragment is left as
    // it is.
    if(currentTabFragment!=null && currentTabFragment instanceof PodcastDetailFragment){
      ((PodcastDetailFragment)currentTabFragment).showItems();
    }
  }


  /**
   * Applies only to the isSAW channel and reads the "fsp_phone_visibility" config value: "1" shows
   * the call layout and wires it, while an empty value or anything else, such as "0", hides it.
   * Other channels keep the layout as inflated.
   */
  public void hideOrShowCallButton() {
    if (ChannelHelper.isSAW(getContext())) {
      String phone_visibility = getPhoneVisibility("fsp_phone_visibility");
      if (StringUtils.isEmpty(phone_visibility)) {
        findViewById(R.id.player_call_layout).setVisibility(View.GONE);
      } else if (phone_visibility.equalsIgnoreCase("1")) {
        findViewById(R.id.player_call_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.player_call_layout).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("player");
            ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.show(WebviewWithControlsFragment.class).setData("url:" + getContext().getString(R.string.banner_hotline_url)).commit();
            hide();
          }
        });
      } else {
        findViewById(R.id.player_call_layout).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Inflates popup_player into this view and binds both the PlayerView fields and this class's
   * fields before any listener or update uses them. It then wires the buttons, sets the DAB
   * toggle, applies the channel header rules and builds the carousel. Last, it picks the live or
   * podcast layout from the current Player state.
   */
  void init() {
    inflate(getContext(),R.layout.popup_player,this);
    cover = (ImageView) findViewById(R.id.popup_player_cover);
    coverRoundFactor = 0.016f;
    title = (TextView) findViewById(R.id.popup_player_title);
    subTitle = (TextView) findViewById(R.id.popup_player_sub_title);
    mainControl = (ImageView) findViewById(R.id.popup_player_main_control);
    bufferingCircle = (ProgressBar) findViewById(R.id.popup_player_buffering_circle);
    seekBar = (SeekBar) findViewById(R.id.popup_player_seekBar);
    seekBarLeftText = (TextView) findViewById(R.id.popup_player_seekBar_left_text);
    seekBarRightText =(TextView) findViewById(R.id.popup_player_seekBar_right_text);
    switchToRadio =(ImageView) findViewById(R.id.popup_player_radio);
    toggleDAB =(ImageView) findViewById(R.id.popup_player_ip_dab_toggle);
    popupTimer = (PopupTimer) findViewById(R.id.popup_player_sleep_timer);
    // Needs the inflated layout, so this call must stay after the inflate call.
    hideOrShowCallButton();
    adContainer =(FrameLayout)findViewById(R.id.popup_player_ad_container);

    // The logo is made clickable only when the configured URL string is not empty; a failure to
    // launch the intent is logged and then ignored.
    if(StringUtils.isNotEmpty(getContext().getString(R.string.logo_click_extern_url))) {
        findViewById(R.id.popup_player_header_logo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.logo_click_extern_url)));
                    getContext().startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    // popupTimer calls this whenever the sleep timer changes, keeping the toggle button selected
    // for every state except UNSET.
    popupTimer.setPopupTimerButtonListener(new PopupTimer.PopupTimerButtonListener() {
      @Override
      public void updateState() {
        final boolean selected = (SleepTimerManager.getInstance().getState() == SleepTimerState.UNSET) ? false : true;
        findViewById(R.id.popup_player_sleep_timer_toggle).setSelected(selected);
      }
    });

    findViewById(R.id.popup_player_sleep_timer_toggle).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        popupTimer.show();
      }
    });

    findViewById(R.id.popup_player_hide).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hide();
      }
    });
    // Skipping between episodes only applies to a PodcastEpisodeDataObject; with a live stream
    // loaded the click does nothing.
    findViewById(R.id.popup_player_skip_back).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Player.getInstance().dataObject()!=null && Player.getInstance().dataObject() instanceof PodcastEpisodeDataObject) {
          ((PodcastEpisodeDataObject) Player.getInstance().dataObject()).playPrevious(getContext());
        }
      }
    });
    // Jumps are relative to the current position and only sent while something is playing; the
    // view ids name these the 30s steps, passed as -30 and 30.
    findViewById(R.id.popup_player_30s_back).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Player.getInstance().dataObject()!=null && Player.getInstance().dataObject().isPlaying()) {
          Player.getInstance().seekFromHere(-30);
        }
      }
    });
    findViewById(R.id.popup_player_30s_forward).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Player.getInstance().dataObject()!=null && Player.getInstance().dataObject().isPlaying()) {
          Player.getInstance().seekFromHere(30);
        }
      }
    });

    findViewById(R.id.popup_player_skip_forward).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Player.getInstance().dataObject()!=null && Player.getInstance().dataObject() instanceof PodcastEpisodeDataObject) {
          ((PodcastEpisodeDataObject) Player.getInstance().dataObject()).playNext(getContext());
        }
      }
    });
    // The popup is hidden before the drawer opens; this cast needs the context to be a
    // MainActivity, not just a MainActivityBase.
    findViewById(R.id.btn_menu_header_popup).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hide();
        ((MainActivity) getContext()).toggleDrawer();
      }
    });

    // Shown only in podcast mode; it stops a playing item with stop(false) and then plays the
    // Application's current live stream.
    switchToRadio.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (Player.getInstance().dataObject()!=null && Player.getInstance().dataObject().isPlaying()) {
          Player.getInstance().dataObject().stop(false);
        }
        Application.getInstance().getCurrentStreamDataObject().play(getContext());
      }
    });

    toggleDAB.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleDAB();
      }
    });
    // Sets the DAB toggle state before any network or channel callback arrives.
    updateDABToggle();
    if (ChannelHelper.isSAW(getContext())) {
      findViewById(R.id.popup_player_header_text).setVisibility(View.GONE);
    } else if (ChannelHelper.is1AWebradio(getContext())) {
        findViewById(R.id.popup_player_current_stream_header_text).setVisibility(View.GONE);
        findViewById(R.id.popup_player_current_stream_header).setVisibility(View.GONE);
    }
    // Horizontal layout; the second argument turns on CarouselLayoutManager's circular mode.
    streamCarouselManager = new CarouselLayoutManager(RecyclerView.HORIZONTAL, true);

    RecyclerView streamCarousel = (RecyclerView) findViewById(R.id.popup_player_stream_carousel);

    streamCarousel.setLayoutManager(streamCarouselManager);
    streamCarousel.setHasFixedSize(true);

    // CenterScrollListener snaps the nearest item to the center when a scroll ends, so there is
    // always a center item to read.
    streamCarousel.addOnScrollListener(new CenterScrollListener());
    streamCarouselManager.setPostLayoutListener(new CarouselLayoutManager.PostLayoutListener() {
      // Shrink items and pull them toward the center the farther they are from it
      @Override
      public ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        // Worked example with a 200 px wide child: a diff of 0 gives scale 1 and no shift; a diff
        // of 0.5 gives scale 0.9 and translateX 200*0.1/2 = 10 toward the center side given by the
        // sign; any diff of 1 or more is clamped to scale 0.8 and a shift of 20.
        float scale = 1 - Math.min(Math.abs(itemPositionToCenterDiff), 1) * 0.2f;
        float translateX = child.getMeasuredWidth()
            * (1 - scale) / 2 * Math.signum(itemPositionToCenterDiff);
        return new ItemTransformation(scale, scale, translateX, 0f);
      }
    });
    streamCarouselManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
      @Override
      public void onCenterItemChanged(int adapterPosition) {
      }
    });
    streamAdapter = new StreamAdapter(LayoutInflater.from(getContext()));
    streamCarousel.setAdapter(streamAdapter);

    // Only the isEgoFM, isSAW and isMusikWelt channels show the carousel; every other channel
    // keeps it GONE, including in live mode.
    if(ChannelHelper.isEgoFM(getContext()) || ChannelHelper.isSAW(getContext()) || ChannelHelper.isMusikWelt(getContext())){
      carouselVisibility = VISIBLE;
    } else {
      carouselVisibility = GONE;
    }

    streamCarousel.setVisibility(carouselVisibility);

    // If something is already playing, updatePlayingDetails chooses the layout from its type;
    // otherwise the live layout is shown, which also loads the ad.
    if (Player.getInstance() != null && Player.getInstance().isPlaying()) {
      updatePlayingDetails(Player.getInstance().dataObject());
    } else {
      switchViewToLive();
    }

    DefaultChildSelectionListener.initCenterItemListener(new DefaultChildSelectionListener.OnCenterItemClickListener() {
      @Override
      public void onCenterItemClicked(@NonNull final RecyclerView recyclerView,
                                      @NonNull final CarouselLayoutManager carouselLayoutManager, @NonNull final View v) {
        // The child's layout position is used directly as the adapter index, so tapping the center
        // item plays the stream at that index in the adapter.
        int position = recyclerView.getChildLayoutPosition(v);
        streamAdapter.getStreamAt(position).play(getContext());
      }
    }, streamCarousel, streamCarouselManager);

    // On the isEgoFM channel the same link views lead to other tabs: weather opens "player",
    // traffic opens "playlist" and speed camera opens "news". The other channels use "weather",
    // "news", "traffic" and "streaker".
    if(ChannelHelper.isEgoFM(getContext())){
      findViewById(R.id.popup_player_tab_link_weather).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("player");
          hide();
        }
      });
      findViewById(R.id.popup_player_tab_link_traffic).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("playlist");
          hide();
        }
      });
      findViewById(R.id.popup_player_tab_link_speed_camera).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("news");
          hide();
        }
      });
    } else {
      if (ChannelHelper.isSAW(getContext())) {
        // Opens the URI held in the whats_app string resource with a VIEW intent; only the isSAW
        // channel wires this link.
        findViewById(R.id.popup_player_tab_link_whatsapp).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.whats_app)));
            getContext().startActivity(intent);
          }
        });
      }
      findViewById(R.id.popup_player_tab_link_weather).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("weather");
          hide();
        }
      });
      findViewById(R.id.popup_player_tab_link_news).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("news");
          hide();
        }
      });
      findViewById(R.id.popup_player_tab_link_traffic).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("traffic");
          hide();
        }
      });
      findViewById(R.id.popup_player_tab_link_speed_camera).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab("streaker");
          hide();
        }
      });
    }
  }

  /**
   * Unlike View.isShown, which also checks every ancestor, this looks only at this view's own
   * visibility.
   */
  public boolean isShown() {
    return (getVisibility()==VISIBLE);
  }

  /**
   * The first call with a context builds the ad view, attaches it at the bottom center of
   * adContainer and requests an ad. Later calls only make the existing view visible again, so
   * returning to live mode makes no new request until removePlacementView has discarded the view.
   */
  public void loadAd() {
    if(getContext()!=null){
      if (adView == null) {
        adView = new AdManagerAdView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
            .LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Layout margins are in raw pixels, so the 30 px bottom gap does not scale with screen
        // density.
        params.setMargins(0, 0, 0, 30);
        adContainer.addView(adView,params);

        // The ad may be served as MEDIUM_RECTANGLE (300x250) or at 336x280.
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE,new AdSize(336,280));
        adView.setAdUnitId(Application.getInstance().getPopPlayerBannerID());
        adContainer.setVisibility(VISIBLE);

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        // Every ad callback only writes a debug log line; none of them changes the layout.
        adView.setAdListener(new AdListener() {
          @Override
          public void onAdClicked() {
            Log.d(TAG, "onAdClicked");
          }

          @Override
          public void onAdClosed() {
            Log.d(TAG, "onAdClosed");
          }

          @Override
          public void onAdFailedToLoad(LoadAdError loadAdError) {
            Log.d(TAG,"onAdFailedToLoad: "+loadAdError.toString());
          }

          @Override
          public void onAdImpression() {
            Log.d(TAG, "onAdImpression");
          }

          @Override
          public void onAdLoaded() {
            Log.d(TAG, "onAdLoaded");
          }

          @Override
          public void onAdOpened() {
            Log.d(TAG, "onAdOpened");
          }
        });

        adView.loadAd(adRequest);
      } else {
        adView.setVisibility(VISIBLE);
      }
    } else {
      // Without a context, an ad view that already exists is shown again; otherwise the container
      // is hidden.
      if(adView != null){
        adView.setVisibility(VISIBLE);
        return;
      }
      adContainer.setVisibility(GONE);
    }
  }

  /**
   * Each network and channel callback below runs the base handling first and then refreshes the
   * DAB toggle.
   */
  @Override
  public void networkAvailable() {
    updateDABToggle();
  }

  @Override
  public void networkUnavailable() {
    updateDABToggle();
  }

  @Override
  public void onChannelFound() {
    super.onChannelFound();
    updateDABToggle();
  }

  @Override
  public void onChannelLost() {
    super.onChannelLost();
    updateDABToggle();
  }

  @Override
  public void onChannelNotFound() {
    super.onChannelNotFound();
    updateDABToggle();
  }


  /**
   * Both headset callbacks only delegate to PlayerView.
   */
  @Override
  public void onHeadSetPlugged() {
    super.onHeadSetPlugged();
  }

  @Override
  public void onHeadSetUnplugged() {
    super.onHeadSetUnplugged();
  }

  /**
   * For live streams on the isSAW or isEgoFM channels, shows the current-stream header, colors it
   * when the stream has a color and fills in the stream name; any non-live start hides the header.
   */
  @Override
  public void onStreamStart(PlayableDataObject dataObject) {
    super.onStreamStart(dataObject);
    if(dataObject.type()==StreamType.LIVE){
        if (ChannelHelper.isSAW(getContext())||ChannelHelper.isEgoFM(getContext())) {
            findViewById(R.id.popup_player_current_stream_header).setVisibility(View.VISIBLE);
            if(StringUtils.isNotEmpty(dataObject.getColor())) {
                // getColor must be a string that Color.parseColor accepts, such as "#RRGGBB", or
                // it throws IllegalArgumentException.
                findViewById(R.id.popup_player_current_stream_header).setBackgroundColor(Color.parseColor(dataObject.getColor()));
            }
            ((TextView) findViewById(R.id.popup_player_current_stream_header_text)).setText(getResources().getString(R.string.player_header_current_stream,dataObject.getName()));
        }
    } else {
        findViewById(R.id.popup_player_current_stream_header).setVisibility(View.GONE);
    }
  }

  @Override
  public void onStreamStopped(PlayableDataObject dataObject, boolean completed) {
    super.onStreamStopped(dataObject, completed);
    // A live stop hides the stream header only on the isSAW channel.
    if(dataObject.type()==StreamType.LIVE){
      if (ChannelHelper.isSAW(getContext())) {
        findViewById(R.id.popup_player_current_stream_header).setVisibility(View.GONE);
      }
    } else {
      // An episode that played to its end during play-all moves on to the next episode; any
      // other non-live stop turns play-all off.
      if (Player.getInstance().isPlayingAll() && completed && dataObject instanceof PodcastEpisodeDataObject) {
        ((PodcastEpisodeDataObject) dataObject).playNext(getContext());
      } else {
        Player.getInstance().setPlayingAll(false);
      }
    }
  }

  // Dragging the player down follows the finger; releasing far enough hides it
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Raw screen coordinates are used because the view moves under the finger as it is translated,
    // which would make view-relative Y values drift.
    int Y = (int) event.getRawY();
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        startTop = Y;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        break;
      case MotionEvent.ACTION_MOVE:
        // Moving above the start point clamps the translation to 0, so the panel can only be
        // dragged down.
        if(startTop != Y) {
          if(Y-startTop>0){
            setTranslationY(Y - startTop);
          } else {
            setTranslationY(0f);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        // Example: a press at Y 500 released at 950 moves 450 px, more than 400, and hides the
        // panel; released at 800 it moves 300 px and restore animates it back.
        if(Y-startTop>400){
          hide();
        } else {
          restore();
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        break;
    }
    // Returning true for every action, ACTION_DOWN included, keeps the move and up events coming
    // to this view.
    return true;
  }

  public void restore() {
    // Duration in ms is the translation cast to long and then divided by 3 in integer math: 301.7
    // px gives 301/3 = 100 ms, and 0 px snaps back at once.
    animate().translationY(0f).setDuration((long) getTranslationY()/3);
  }

  /**
   * Slides the panel in, makes it visible and reports a "player" screen view and page load; it
   * does not reload the ad.
   */
  public void show() {
    Animation slide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
    startAnimation(slide);
    setVisibility(View.VISIBLE);
    TrackingHelper.getInstance(getContext()).trackScreen(getContext(),"player","");
    TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(),"app-content","player");
  }

  /**
   * The OK button only closes the dialog; the button labeled with dialog_option_settings calls
   * hide.
   */
  private void showDABDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(getResources().getString(R.string.dialog_title_dab));
    builder.setMessage(getResources().getString(R.string.dialog_message_dabButtonClick));
    builder.setPositiveButton(getResources().getString(R.string.dialog_option_ok),null);
    builder.setNegativeButton(getResources().getString(R.string.dialog_option_settings), new
        DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        hide();
      }
    });
    dialogOnUnplug = builder.create();
    dialogOnUnplug.show();
  }


  /**
   * Builds the dialog with the given context rather than this view's own context.
   */
  public void showOkDialog(Context context, String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveButton(context.getString(R.string.dialog_option_ok),null);
    dialogOnUnplug = builder.create();
    dialogOnUnplug.show();
  }

  /**
   * Hides the podcast controls and the radio button, restores the carousel and shows the ad. If
   * any step throws, the exception is logged and podcastMode keeps its old value, so
   * updatePlayingDetails will try the switch again on its next call.
   */
  public void switchViewToLive() {
      try{
          findViewById(R.id.popup_player_podcast_details_box).setVisibility(View.GONE);
          findViewById(R.id.popup_player_extra_controls_left).setVisibility(View.INVISIBLE);
          findViewById(R.id.popup_player_extra_controls_right).setVisibility(View.INVISIBLE);
          findViewById(R.id.popup_player_stream_carousel).setVisibility(carouselVisibility);
          findViewById(R.id.popup_player_radio).setVisibility(View.INVISIBLE);
          loadAd();
          podcastMode = false;
      } catch(Exception ee){
          Log.w(TAG, ee);
      }
  }

    /**
     * Reverses switchViewToLive and also discards the ad view, so the next switch to live requests
     * a new ad; unlike switchViewToLive, nothing here catches exceptions.
     */
    public void switchViewToPodCast() {
        findViewById(R.id.popup_player_podcast_details_box).setVisibility(View.VISIBLE);
        findViewById(R.id.popup_player_extra_controls_left).setVisibility(View.VISIBLE);
        findViewById(R.id.popup_player_extra_controls_right).setVisibility(View.VISIBLE);
        findViewById(R.id.popup_player_radio).setVisibility(View.VISIBLE);
        findViewById(R.id.popup_player_stream_carousel).setVisibility(GONE);
        adContainer.setVisibility(GONE);
        removePlacementView();
        podcastMode = true;
    }

    /**
     * Does nothing when no ad view exists, so calling it twice is harmless.
     */
    private void removePlacementView(){
        if(adView!=null){
            adContainer.setVisibility(GONE);
            adContainer.removeView(adView);
            adView = null;
        }
    }

    /**
     * When connected, also writes false to the preferDABStream setting; both branches leave the
     * toggle activated and unselected, and toggleDAB ignores clicks while it is activated.
     */
    public void updateDABToggle() {
      if(Internet.isConnected(getContext())){
        ZPreferences.with(getContext()).putBoolean(getResources().getString(R.string.setting_key_preferDABStream),false);
        toggleDAB.setActivated(true);
        toggleDAB.setSelected(false);
      } else {
        toggleDAB.setActivated(true);
        toggleDAB.setSelected(false);
      }
    }
      /**
       * After the base class update, switches layouts only when the type differs from podcastMode
       * (or podcastMode is still null). It then either binds the podcast seek bar or applies the
       * channel-specific live styling.
       */
      public void updatePlayingDetails(PlayableDataObject dataObject) {
        super.updatePlayingDetails(dataObject);
        if (dataObject.type() == StreamType.PODCAST) {
          if (podcastMode == null || !podcastMode) {
            switchViewToPodCast();
          }
          // getInternalId must be a decimal integer string: "1234" gives 1234, and anything else
          // throws NumberFormatException. The cast below assumes a PODCAST item is a
          // PodcastEpisodeDataObject.
          int dataKey = Integer.parseInt(dataObject.getInternalId());
          PodcastEpisodeDataObject podcastEpisodeDataObject = (PodcastEpisodeDataObject) dataObject;
          int maxDuration = podcastEpisodeDataObject.getDuration();
          int currentPosition = podcastEpisodeDataObject.getPosition();
          // All three calls use the same dataKey; max and position are set before the seek bar and
          // its two labels are attached.
          PlayerPosition.with(getContext(), dataKey).setMax(maxDuration);
          PlayerPosition.with(getContext(), dataKey).setPosition(currentPosition);
          PlayerPosition.with(getContext(), dataKey).setSeekBar(seekBar, seekBarLeftText, seekBarRightText);
        } else {
          if (podcastMode == null || podcastMode) {
            switchViewToLive();
          }
          if (ChannelHelper.isSAW(getContext())||ChannelHelper.isMusikWelt(getContext())) {
            if(StringUtils.isNotEmpty(dataObject.getColor())&&ChannelHelper.isSAW(getContext())) {
              findViewById(R.id.popup_player_current_stream_header).setBackgroundColor(Color.parseColor(dataObject.getColor()));
            }
            if(ChannelHelper.isSAW(getContext())) {
                ((TextView) findViewById(R.id.popup_player_current_stream_header_text)).setText(getResources().getString(R.string.player_header_current_stream, dataObject.getName()));
            }
            // Keeps the carousel centered on the stream the Application reports as current, so
            // getSelectedDataObject matches what is playing.
            streamCarouselManager.scrollToPosition(Application.getInstance().getCurrentStreamDataPosition());
            // On the isMusikWelt channel, the control icon, backgrounds and header text are themed
            // per stream key. The stream's own color is used when it has one, otherwise the
            // resource helper's foreground color, and the activity layout is updated for the same
            // key.
            if(ChannelHelper.isMusikWelt(getContext())){
                mainControl.setImageDrawable(Application.getResourceHelper().getPopupPlayerMainControlDrawable(getContext(),dataObject.getKey()));
                setBackgroundResource(Application.getResourceHelper().getPlayerBackground(dataObject.getKey()));
                findViewById(R.id.popup_player_header).setBackgroundResource(Application.getResourceHelper().getPlayerHeaderBackground(dataObject.getKey()));
                ((TextView) findViewById(R.id.popup_player_header_text)).setText(dataObject.getName());
                if(StringUtils.isNotEmpty(dataObject.getColor())) {
                    findViewById(R.id.popup_player_header_extra).setBackgroundColor(Color.parseColor(dataObject.getColor()));
                    findViewById(R.id.popup_player_song_box).setBackgroundColor(Color.parseColor(dataObject.getColor()));
                } else {
                    findViewById(R.id.popup_player_header_extra).setBackgroundColor(Application.getResourceHelper().getPlayerForegroundColor(getContext(),dataObject.getKey()));
                    findViewById(R.id.popup_player_song_box).setBackgroundColor(Application.getResourceHelper().getPlayerForegroundColor(getContext(),dataObject.getKey()));
                }
                ((MainActivityBase)getContext()).updateLayout(dataObject.getKey());
            }

            try {
              // The banner appears only when the image string is non-empty and a valid URL;
              // otherwise it and its container are hidden and its tag is cleared.
              if (StringUtils.isNotEmpty(dataObject.getBannerImage()) && URLUtil.isValidUrl(dataObject.getBannerImage())) {
                findViewById(R.id.bannerContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.playerBanner).setVisibility(View.VISIBLE);
                // Clearing the tag first means a listener left over from an earlier stream finds
                // no PlayableDataObject and does nothing if this stream has no banner URL.
                findViewById(R.id.playerBanner).setTag(null);
                Picasso.get().load(dataObject.getBannerImage()).into((ImageView) findViewById(R.id.playerBanner));
                if (StringUtils.isNotEmpty(dataObject.getBannerURL())) {
                  View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                      // The listener reads the data object from the view's tag at click time, not
                      // from the object captured when the listener was built.
                      if (v.getTag() instanceof PlayableDataObject) {
                        PlayableDataObject currentDataObject = (PlayableDataObject) v.getTag();
                        Uri uri = Uri.parse(currentDataObject.getBannerURL());
                        // http and https URLs open with a VIEW intent. Any other scheme must be
                        // one the app's intent filters support and must have a host; the
                        // lower-cased host then names the action. For example, host "OpenTab" with
                        // path "/news" selects tab "news" and hides the popup.
                        if (StringUtils.equals(uri.getScheme(), "http") || StringUtils.equals(uri.getScheme(), "https")) {
                          Intent intent = new Intent(Intent.ACTION_VIEW,
                                  Uri.parse(currentDataObject.getBannerURL()));
                          getContext().startActivity(intent);
                        } else if (ChannelHelper.isIntentFilterSchemeSupportedByApp(getContext(),uri.getScheme()) && StringUtils.isNotEmpty(uri.getHost())) {
                          switch (StringUtils.lowerCase(uri.getHost())) {
                            case "opentab":
                              if (uri.getPathSegments().size() > 0) {
                                ((MainActivityBase) getContext()).getTabManagerHelper().tabManager.selectTab(uri.getPathSegments().get(0));
                                hide();
                              } else {
                                Log.e(TAG, "Unable to open tab from deeplink due to missing tab key");
                              }
                              break;
                            // The first path segment is used as the stream key, so a URI with host
                            // "startstream" and path "/abc" starts the stream keyed "abc".
                            case "startstream":
                              if (uri.getPathSegments().size() > 0) {
                                startStreamFromDeeplink(uri.getPathSegments().get(0));
                              } else {
                                Log.e(TAG, "Unable to start stream from deeplink due to missing stream key");
                              }
                              break;
                            default:
                              // Logs the unknown action name taken from the host.
                              Log.e(TAG, "unsupported deeplink action on banner click: " + uri.getHost());
                              break;
                          }
                        }
                      }
                    }
                  };
                  findViewById(R.id.playerBanner).setTag(dataObject);
                  findViewById(R.id.playerBanner).setOnClickListener(clickListener);
                }
              } else {
                findViewById(R.id.playerBanner).setTag(null);
                findViewById(R.id.playerBanner).setVisibility(View.GONE);
                findViewById(R.id.bannerContainer).setVisibility(View.GONE);
              }
            }catch (Exception exception){
              Log.e(TAG, exception.getLocalizedMessage());
            }
          } else if (ChannelHelper.is1AWebradio(getContext())) {
                ((ImageView)findViewById(R.id.popup_player_header_logo)).setImageResource(dataObject.getCoverFallbackResource(getContext()));
                ((TextView) findViewById(R.id.popup_player_header_text)).setText(dataObject.getName());
          } else if (ChannelHelper.isEgoFM(getContext())) {
            // On the isEgoFM channel, only the current-stream header color and text are updated;
            // its visibility is left to onStreamStart.
            if(StringUtils.isNotEmpty(dataObject.getColor())) {
              findViewById(R.id.popup_player_current_stream_header).setBackgroundColor(Color.parseColor(dataObject.getColor()));
            }
            ((TextView) findViewById(R.id.popup_player_current_stream_header_text)).setText(getResources().getString(R.string.player_header_current_stream,dataObject.getName()));
          }
        }
      }
  }
