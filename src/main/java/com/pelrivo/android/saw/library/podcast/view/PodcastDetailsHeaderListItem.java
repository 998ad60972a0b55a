/*
 * Renders the header row of the podcast detail list: cover, title, description, and play and
 * subscribe buttons. Inflated views are reused through a view holder stored in the row's tag.
 * Static helpers collapse a TextView to a few lines with a clickable expand label, and expand it
 * again with a collapse label. The full text is kept in the TextView's tag, and each click reruns
 * the resize in the opposite mode after the next layout pass.
 */
package com.pelrivo.android.saw.library.podcast.view;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastDataObject;
import com.pelrivo.android.saw.library.util.RoundedImageTransformation;
import com.squareup.picasso.Picasso;

public class PodcastDetailsHeaderListItem implements IListItem {
    private final PodcastDataObject podcastDO;
    /**
     * Holds the child views of the row most recently bound by getView; it is reassigned on every
     * call.
     */
    private PodcastListItemViewHolder viewHolder;
    private LayoutInflater inflater;

    public PodcastDetailsHeaderListItem(LayoutInflater inflater, final PodcastDataObject podcastDO) {
        this.inflater = inflater;
        this.podcastDO = podcastDO;
    }

    /**
     * Wraps the text in a spannable and, if the text contains the label, makes the label's first
     * occurrence clickable and red. A click restores the full text from the tag and reruns
     * makeTextViewResizable. In expand mode it uses maxLine -1 and the label weniger; otherwise it
     * collapses to 3 lines with mehr. If the label is not found, the text comes back without a
     * span.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final String strSpanned, final TextView tv, final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {
            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {

                    if (viewMore) {
                        // Setting the same layout params again requests a new layout pass, which
                        // the listener registered next waits for.
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, -1, "weniger", false);
                    } else {
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, 3, "mehr", true);
                    }

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.RED);
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;

    }

    static SpannableStringBuilder addClickablePart(String strSpanned, TextView tv, int maxLine, String spanableText, boolean viewMore) {
        SpannableStringBuilder str = PodcastDetailsHeaderListItem.addClickablePartTextViewResizable(strSpanned, tv, maxLine, spanableText, viewMore);
        return str;
    }

    /**
     * The original text is stored in the tag only on the first call, so later calls, which see
     * shortened text, can still restore the full version. The work waits for the next global
     * layout because line positions need a laid-out TextView. The listener removes itself so it
     * runs once per call.
     */
    public static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                // With maxLine 0, only the first line is kept, minus its last expandText.length()
                // - 1 characters, to make room for a space and the label.
                if (maxLine == 0) {
                    int lineEndIndex = tv.getLayout().getLineEnd(0);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    // LinkMovementMethod is what passes taps on to the ClickableSpan.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePart(tv.getText().toString(), tv, maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE);
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() - 5) + "... " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePart(tv.getText().toString(), tv, maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE);
                } else {
                    // Reached for maxLine -1 or for text shorter than maxLine lines. The whole
                    // text stays and the label goes on its own line.
                    int lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex) + "\n" + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePart(tv.getText().toString(), tv, lineEndIndex, expandText, viewMore), TextView.BufferType.SPANNABLE);

                }
            }
        });

    }

    private View.OnClickListener onPlayClick(final PodcastDataObject dataObject) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If play returns false, stop(true) is called on the same object instead.
                if (!dataObject.play(inflater.getContext())) {
                    dataObject.stop(true);
                }
            }
        };
    }

    private View.OnClickListener onSubscribeClick(final PodcastDataObject dataObject) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
    }

    @Override
    public View getView(View convertView, int parentWidth) {
        // A new row is inflated and its child views are cached in a holder set as the row's tag. A
        // recycled row gets its holder back from that tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(ResourceIds.layout.listitem_podcast_details_header, null);
            viewHolder = new PodcastDetailsHeaderListItem.PodcastListItemViewHolder();
            viewHolder.cover = (ImageView) convertView.findViewById(ResourceIds.id.podcast_details_header_listitem_cover);
            viewHolder.title = (TextView) convertView.findViewById(ResourceIds.id.podcast_details_header_listitem_title);
            viewHolder.description = (TextView) convertView.findViewById(ResourceIds.id.podcast_details_header_listitem_description);
            viewHolder.controlButton = (ImageView) convertView.findViewById(ResourceIds.id.podcast_details_header_listitem_control);
            viewHolder.subscribeButton = (ImageView) convertView.findViewById(ResourceIds.id.podcast_details_header_listitem_subscribe);
            viewHolder.details = (TextView) convertView.findViewById(ResourceIds.id.podcast_details_header_listitem_details);
            viewHolder.divider = convertView.findViewById(ResourceIds.id.podcast_details_header_listitem_details_divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PodcastDetailsHeaderListItem.PodcastListItemViewHolder) convertView.getTag();
        }
        if (podcastDO != null) {
			// Picasso shows the fallback cover while loading and on failure, fits the image to the
			// view and applies the rounded transformation.
			Picasso.get()
					.load(podcastDO.getBigImage())
					.placeholder(Application.getResourceHelper().getFallbackPodcastCover(inflater.getContext()))
					.error(Application.getResourceHelper().getFallbackPodcastCover(inflater.getContext())).fit()
					.transform(new RoundedImageTransformation(0.02f)).into(viewHolder.cover);

            viewHolder.controlButton.setActivated(true);
            viewHolder.title.setText(podcastDO.getName());
            viewHolder.description.setText(podcastDO.getDescription());
            // The details text and its divider are hidden in this header.
            viewHolder.details.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.GONE);
            viewHolder.controlButton.setOnClickListener(onPlayClick(podcastDO));
            viewHolder.subscribeButton.setOnClickListener(onSubscribeClick(podcastDO));
        }

        return convertView;
    }

    @Override
    public int getViewType() {
        // This ordinal must be below the view type count given to the adapter, which is the number
        // of PODCAST_DETAIL_LIST values.
        return ListItemType.PODCAST_DETAIL_LIST.HEADER_ITEM.ordinal();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public static class PodcastListItemViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView details;
        public TextView description;
        public ImageView subscribeButton;
        public ImageView controlButton;
        public View divider;
    }
}
