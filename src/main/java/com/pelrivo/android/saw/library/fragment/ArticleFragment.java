/*
 * Displays the "texts_imprint" entry's title and HTML description, and redraws it when fresh
 * "texts" data arrives. It registers for "texts" in onResume and unregisters in onPause, so
 * refreshes are only received between those calls. onDataRefresh moves to the UI thread and passes
 * only containers in NEW state to setImprintData. The list adapter gets an empty item list.
 */
package com.pelrivo.android.saw.library.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.data.TextsDataObject;
import com.pelrivo.android.saw.library.listitem.ListItemType;

import java.util.ArrayList;

public class ArticleFragment
        extends ListFragment
        implements DataManager.IDataListener<TextsDataObject> {
    private static final String TAG = ArticleFragment.class.getSimpleName();
    /**
     * Last loaded imprint entry, kept across view recreation; null until the first load succeeds.
     */
    private TextsDataObject imprintDataObject = null;
    private TextView headerTV = null;
    private TextView textTV = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        headerTV = view.findViewById(R.id.article_header);
        textTV = view.findViewById(R.id.article_text);

        ArrayList<IListItem> items = new ArrayList<>();

        // The view-type count is the number of ListItemType constants; the list shows no rows.
        setListAdapter(new ViewTypesListAdapter(ListItemType.SETTINGS_LIST.values().length, items));

        return view;
    }

    @Override
    public void onDataRefresh(String type, final DataContainer<TextsDataObject> container) {
        // TextViews may only be touched on the main thread, and runOnUiThread posts the update
        // there (or runs it at once if already there).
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

        // With no container and nothing cached this does nothing. If the fragment instance
        // outlives its views, the cached entry is redrawn into the new TextViews.
        setImprintData(null);
    }

    /**
     * The container's state is checked, but its contents are not read; a NEW state triggers a
     * fresh fetch from the data manager. Example: onViewCreated(null) with no cache returns
     * without change, and a later NEW refresh fetches and draws.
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
                headerTV.setText(imprintDataObject.getTitle());
                textTV.setText(Html.fromHtml(imprintDataObject.getDescription()));
                // Only email addresses are turned into links here.
                Linkify.addLinks(textTV, Linkify.EMAIL_ADDRESSES);
            }
        }
    }
}
