/*
 * Shows the imprint HTML text with working links and refreshes it from the data manager. Unlike
 * the list-based article view, it fetches the entry eagerly in onCreateView, so onViewCreated can
 * draw it at once without waiting for a refresh. It registers for "texts" in onResume and
 * unregisters in onPause. NEW refreshes are moved to the UI thread before setImprintData
 * re-fetches and redraws.
 */
package com.pelrivo.android.saw.library.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.data.TextsDataObject;

public class ImprintFragment
        extends Fragment
        implements DataManager.IDataListener<TextsDataObject> {
    private static final String TAG = ImprintFragment.class.getSimpleName();
    /**
     * Cached imprint entry; null when the data manager had none.
     */
    private TextsDataObject imprintDataObject = null;
    private TextView textTV = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imprint, container, false);

        textTV = view.findViewById(R.id.imprint_text);

        // Loaded before onViewCreated so that call's setImprintData(null) can draw the cached
        // entry immediately.
        imprintDataObject = Application.getDataManager().getSingleData(
                "texts",
                "texts_imprint",
                null,
                TextsDataObject.class);

        return view;
    }

    @Override
    public void onDataRefresh(String type, final DataContainer<TextsDataObject> container) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DataContainer.DataState.NEW.equals(container.getDataState()))
                    setImprintData(container);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.getDataManager().unregisterForData(this, "texts");
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getDataManager().registerForData(this, "texts", true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setImprintData(null);
    }

    /**
     * Re-fetches only for a NEW container; otherwise redraws the cached entry, and does nothing if
     * none exists.
     */
    protected void setImprintData(DataContainer<TextsDataObject> container){
        boolean doDisplay = (container != null && DataContainer.DataState.NEW.equals(container.getDataState()));
        if(imprintDataObject != null || doDisplay){
            if(doDisplay)
                imprintDataObject = Application.getDataManager().getSingleData(
                        "texts",
                        "texts_imprint",
                        null,
                        TextsDataObject.class);
            if(imprintDataObject != null) {
                Spanned html = Html.fromHtml(imprintDataObject.getDescription());
                // BufferType.SPANNABLE makes getText return a Spannable, which the cast below and
                // the later setSpan calls depend on.
                textTV.setText(html, TextView.BufferType.SPANNABLE);
                // Linkify.addLinks removes the existing URLSpans from the text, including those
                // fromHtml created for anchor tags, which is why they are copied back from html
                // below.
                Linkify.addLinks(textTV, Linkify.EMAIL_ADDRESSES);
                Spannable text = (Spannable) textTV.getText();
                // Each HTML link gets its original start, end and flags back, so both anchor links
                // and detected email addresses end up present.
                for (URLSpan span : html.getSpans(0, html.length(), URLSpan.class))
                    text.setSpan(span, html.getSpanStart(span), html.getSpanEnd(span), html.getSpanFlags(span));
                // Without LinkMovementMethod the spans are drawn but taps on them do nothing.
                textTV.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
}
