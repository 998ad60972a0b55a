package com.pelrivo.android.saw.library.mediaplayer.DAB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler.DataCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class DABPlayerTest {

    // The LG tuner library is not on this host: openDMB logs the link error and the player stays
    // unsupported, also when a second player finds the Dmb class already failed.
    @Test
    public void withoutTheTunerThePlayerReportsItMissingAndStaysIdle() {
        DABPlayer first = new DABPlayer(RuntimeEnvironment.getApplication());
        DABPlayer second = new DABPlayer(RuntimeEnvironment.getApplication());
        assertFalse(first.isSupported());
        assertFalse(second.isSupported());
        // Exactly two errors: each player logs its own, so the second one must log again, not
        // return silently.
        assertEquals(2, ShadowLog.getLogsForTag("DABPlayer").stream()
                .filter(l -> l.throwable instanceof LinkageError).count());
        // An unsupported player starts nothing and returns false.
        assertFalse(first.togglePlay(true));
    }

    // DLS text in character set 0 is read through the EBU Latin table, bytes above 0x7f included.
    @Test
    public void decodesAnEbuLatinDlsText() {
        byte[] text = {'C', 'a', 'f', (byte) 0x82, ' ', (byte) 0x91, ' ', '5', (byte) 0xA9, 0x0A, 'O', (byte) 0x24};
        // The buffer holds an int 0 and the text length (12), little-endian, followed by the text
        // bytes.
        ByteBuffer dls = ByteBuffer.allocate(8 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        dls.putInt(0).putInt(text.length).put(text);
        assertEquals("Café ä 5€\nOł", DataCallback.decodeDLS(dls.array()));
    }
}
