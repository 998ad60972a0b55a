package com.pelrivo.android.saw.library.mediaplayer.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.saw.library.mediaplayer.position.PlayerPosition;
import com.pelrivo.android.saw.library.protocal.SeekAndSave;

/**
 * Receiver of the media notification and the player service: "mediaplayer.cleared" when the user
 * dismissed the notification, and the service's metadata broadcast, whose playback position and
 * length (ms) bring the position of the playing item up to date, and which refreshes the
 * notification's controls when the service asks for it.
 */
public class MediaActionReceiver extends BroadcastReceiver {

    public static final String ACTION_CLEARED = "mediaplayer.cleared";
    public static final String ACTION_METADATA = "com.pelrivo.mediaplayer.update.METADATA";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CLEARED.equals(intent.getAction())) {
            MediaNotification.getInstance().setCleared();
        } else if (ACTION_METADATA.equals(intent.getAction())) {
            // The service sets this flag to leave the position and the notification untouched for
            // this broadcast.
            if (intent.getBooleanExtra("dontUpdateProgressAndNotification", false)) {
                return;
            }
            PlayableDataObject dataObject = Player.getInstance().dataObject();
            // Only SeekAndSave items have an id to key a PlayerPosition, so other items are
            // skipped.
            if (dataObject instanceof SeekAndSave) {
                PlayerPosition position = PlayerPosition.with(context, ((SeekAndSave) dataObject).id());
                long length = intent.getLongExtra("playbackLen", 0);
                // The extras are in ms and the position in seconds, so 125400 ms gives 125. A
                // length of 0, as when the extra is missing, keeps the known duration.
                if (length > 0) {
                    position.setMax((int) (length / 1000));
                }
                // A missing position extra counts as 0 and moves the position back to the start.
                position.setPosition((int) (intent.getLongExtra("playbackPos", 0) / 1000));
            }
            if (intent.getBooleanExtra("updateControls", false)) {
                MediaNotification.getInstance().update();
            }
        }
    }
}
