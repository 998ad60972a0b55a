/*
 * Builds the settings list, choosing rows by the active channel. updateView runs in onCreateView
 * and again each time onVisibilityChange reports the fragment as visible with a view, rebuilding
 * the adapter from scratch each time. The public key constants are shared settings names;
 * PUSH_ENABLED, for example, is read with a default of true by the FCM classes. Tapping a row
 * itself does nothing here, because onListItemClick is empty.
 */
package com.pelrivo.android.saw.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.library.adpater.ViewTypesListAdapter;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.listitem.ListItemType;
import com.pelrivo.android.saw.library.listitem.SettingsToggleListItem;
import com.pelrivo.android.saw.library.listitem.SettingsUserCentrics;
import com.pelrivo.android.saw.library.util.ChannelHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends ListFragment implements FragmentDataReceiver {

    public static final String SETTINGS_KEY_PUSH_ENABLED = "PUSH_ENABLED";
    public static final String SETTINGS_KEY_TRACKING_ENABLED = "TRACKING_ENABLED";
    public static final String SETTINGS_KEY_AUTO_START_STREAM = "AUTO_START_STREAM";
    public static final String SETTINGS_KEY_HQ_STREAM_ONLY_IN_WLAN = "HQ_STREAM_ONLY_IN_WLAN";
    public static final String SETTINGS_KEY_DAB = "DAB";
    public static final String SETTINGS_KEY_USER_CENTRICS = "USER_CENTRICS_SHOW";
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Whether the push row is shown; set from isSAW in onCreateView and left false if no context
     * is available.
     */
    private boolean showNotificationSetting = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        if (getContext() != null) {
            showNotificationSetting = ChannelHelper.isSAW(getContext());
        }
        // Runs before the ListView exists; ListFragment keeps the adapter and attaches it once its
        // list is set up.
        updateView();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Divider removed and height zeroed so rows sit flush.
        getListView().setDividerHeight(0);
        getListView().setDivider(null);
    }

    private void updateView() {
        List<IListItem> items = new ArrayList();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Row order: auto-start always, push only for SAW, UserCentrics for four channels, stream
        // quality unless EgoFM. Example: a channel for which only isEgoFM is true gets just the
        // auto-start row.
        items.add(new SettingsToggleListItem(inflater, R.string.settings_start_stream, R.string.settings_start_stream_detail, SETTINGS_KEY_AUTO_START_STREAM, getActivity(), true, false));
        if (showNotificationSetting)
            items.add(new SettingsToggleListItem(inflater, R.string.settings_push_notification, ChannelHelper.isMusikWelt(getContext()) ? R.string.fallback_empty : R.string.settings_push_notification_detail, SETTINGS_KEY_PUSH_ENABLED, getActivity(), false, false));
        // requireContext throws IllegalStateException when the fragment is not attached; both
        // callers run only once a view exists.
        if (ChannelHelper.isSAW(requireContext()) || ChannelHelper.is1AWebradio(requireContext()) || ChannelHelper.isMusikWelt(requireContext()) || ChannelHelper.isRockland(requireContext())) {
            items.add(new SettingsUserCentrics(inflater, R.string.settings_show_user_centrics, R.string.settings_show_user_centrics_detail, SETTINGS_KEY_USER_CENTRICS, getActivity(), false, false));
        }
        if (!ChannelHelper.isEgoFM(inflater.getContext())) {
            items.add(new SettingsToggleListItem(inflater, R.string.settings_stream_quality, R.string.settings_stream_quality_detail, SETTINGS_KEY_HQ_STREAM_ONLY_IN_WLAN, getActivity(), false, true));
        }

        setListAdapter(new ViewTypesListAdapter(ListItemType.SETTINGS_LIST.values().length, items));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        // Skips rebuilding before onCreateView has created the view.
        if (visible && getView() != null)
            updateView();
    }
}
