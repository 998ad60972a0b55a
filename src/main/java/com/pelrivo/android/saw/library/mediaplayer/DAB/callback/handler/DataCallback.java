/*
 * Turns raw Dmb data events into app values: channel-list blocks become DABChannel lists for
 * DMBChannelSignal, and DLS and SLS blocks become text and Bitmaps for DMBPlayerDataChanged. DLS
 * and SLS blocks share one layout: a little-endian int type, a little-endian int length, then the
 * payload from offset 8. Other event codes are only logged, and either listener may be null.
 */
package com.pelrivo.android.saw.library.mediaplayer.DAB.callback.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pelrivo.android.saw.library.mediaplayer.DAB.defaults.EBUChar;
import com.pelrivo.android.saw.library.mediaplayer.DAB.defaults.Utils;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBChannelSignal;
import com.pelrivo.android.saw.library.mediaplayer.DAB.listener.DMBPlayerDataChanged;
import com.pelrivo.android.saw.library.mediaplayer.DAB.type.DABChannel;
import com.lge.broadcast.tdmb.Dmb;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DataCallback implements Dmb.DataCallback {
    private static final String TAG= DataCallback.class.getSimpleName();
    private final DMBChannelSignal channelListener;
    private final DMBPlayerDataChanged dataListener;

    public DataCallback(DMBChannelSignal channelListener, DMBPlayerDataChanged dataListener) {
        this.channelListener = channelListener;
        this.dataListener = dataListener;
    }
    /**
     * Returns null for input under 8 bytes, for a length outside 0..data.length-8, or for a
     * charSet with no branch. For example, 12 bytes with charSet 15 and length 4 decode bytes
     * 8..11 as UTF-8. An encoding error yields a placeholder string instead.
     */
    public static String decodeDLS(byte[] data) {
        Log.d(TAG, "decodeDLS()");

        if (data == null || data.length < 8) return null;
        ByteBuffer buf = ByteBuffer.allocate(data.length);
        buf.put(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // put leaves the position at the end, so rewind is needed before the header ints are read
        // from offset 0.
        buf.rewind();
        String dls = null;

        int charSet = buf.getInt();
        Log.d(TAG, "charSet = " + charSet);

        int strLength = buf.getInt();
        Log.d(TAG, "strLength = " + strLength);
        if (strLength < 0 || strLength > data.length - 8) return null;
        byte[] strByte = new byte[strLength];

        System.arraycopy(data, 8, strByte, 0, strLength);
        try {
            if (charSet == 6) {
                dls = new String(strByte, 0, strLength, "KSC5601");
            } else if (charSet == 0) {
                byte t8Data;
                String strBufInHex = "", strBuf = "";
                for (int i = 0; i < strLength; i++) {
                    t8Data = strByte[i];
                    strBufInHex += " " + String.format("%02x", t8Data);
                    // Each byte is looked up in the EBUChar table by the row and cell that getRow
                    // and getCel derive from it.
                    strBuf += EBUChar.EBU_SET[EBUChar.getRow(t8Data)][EBUChar.getCel(t8Data)];
                }
                dls = strBuf;
            } else if (charSet == 4 || charSet == 4) {
                dls = new String(strByte, 0, strLength, "ISO-8859-1");
            } else if (charSet == 15) {
                dls = new String(strByte, 0, strLength, "UTF8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            dls = new String("unsupported DLS string");
        }
        Log.d(TAG, "dls = " + dls);
        return dls;
    }

    /**
     * Uses the same header checks as decodeDLS. The type int is only logged, and the payload goes
     * to BitmapFactory, which gives null if the bytes are not a decodable image.
     */
    public static Bitmap decodeSLS(byte[] data) {
        Log.d(TAG,"decodeSLS() called ");

        if (data == null || data.length < 8) return null;
        ByteBuffer buf = ByteBuffer.allocate(data.length);
        buf.put(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.rewind();

        int imgSet = buf.getInt();
        Log.d(TAG, "imgSet = " + imgSet);

        int imgLength = buf.getInt();
        Log.d(TAG, "imgLength = " + imgLength);
        if (imgLength < 0 || imgLength > data.length - 8) return null;
        byte[] imgBuffer = new byte[imgLength];

        System.arraycopy(data, 8, imgBuffer, 0, imgLength);

        Bitmap sls = BitmapFactory.decodeByteArray(imgBuffer, 0, imgLength);
        return sls;
    }

    @Override
    public void onData(int eventType, int returnSize, byte[] returnData, Dmb dmb) {
        // 4100 carries the channel list. The listener is called even when no supported channel was
        // parsed, with an empty list.
        if (eventType == 4100) {
            Log.d(TAG, "DMB_CHANNEL_SIGNAL_RECEIVED");
            if (channelListener != null)
                channelListener.onChannelSignalReceived(processChannelSignalReceived(returnSize,returnData));
        } else if (eventType == 4097) {
            Log.d(TAG, "DMB_DLS_RECEIVED");
            processDLSReceiveDone(returnData);
        } else if (eventType == 4098) {
            Log.d(TAG, "DMB_SLS_RECEIVED");
            processSSTriggeringMode(returnData);
        } else if (eventType == 4160) {
            Log.d(TAG, "FIC length = " + returnData.length);
        } else if (eventType == 4224) {
            Log.d(TAG, "PAD DataGroup length = " + returnData.length);
        } else if (eventType == 4352) {
            Log.d(TAG, "PACKET DataGroup length = " + returnData.length);
        }
    }

    /**
     * available is returnSize clamped to 0..data.length, and only whole records of sCHDATA_SIZE
     * bytes are parsed. With a record size S, a returnSize of 2S+3 gives two records and drops the
     * last 3 bytes. A null array gives an empty list.
     */
    public ArrayList<DABChannel> processChannelSignalReceived(int returnSize, byte[] data) {
        Log.d(TAG, "processChannelSignalReceived()");
        ArrayList<DABChannel> supportedChannels = new ArrayList<DABChannel>();
        int available = data == null ? 0 : Math.min(Math.max(returnSize, 0), data.length);
        int receiveChNum = available / Utils.sCHDATA_SIZE;
        Log.d(TAG,"receiveChNum = " + receiveChNum);

        for (int i = 0; i < receiveChNum; i++) {
            byte[] temp = new byte[Utils.sCHDATA_SIZE];
            System.arraycopy(data, i * Utils.sCHDATA_SIZE, temp, 0, Utils.sCHDATA_SIZE);
            DABChannel dc = DABChannel.getChDbFromData(temp);
            // keep only channels with a supported operation mode
            if(    dc.operationMode == 1

                || dc.operationMode == 2
                || dc.operationMode == 3
                || dc.operationMode == 10
                || dc.operationMode == 4
                )
            {
                supportedChannels.add(dc);
            }
        }
        return supportedChannels;
    }

    public void processDLSReceiveDone(byte[] data) {
        Log.d(TAG, "processDLSReceiveDone()");
        // The decoded text may be null for short, malformed or unhandled-charset data and is
        // passed on as is.
        if (dataListener != null) dataListener.onTextChanged(decodeDLS(data));
    }

    public void processSSTriggeringMode(byte[] data) {
        Log.d(TAG, "processSSTriggeringMode()");
        // The image may be null for the same kinds of input and is forwarded unchanged.
        if (dataListener != null) dataListener.onImageChanged(decodeSLS(data));
    }

}
