package com.pelrivo.android.saw.library.mediaplayer.DAB.type;

import com.pelrivo.android.saw.library.mediaplayer.DAB.defaults.EBUChar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One service of a scanned ensemble, as the tuner lists it in its channel data (event 4100). The
 * tuner's own record description is not available; a record is read like its other payloads
 * (see DataCallback): little-endian ints for the operation mode, frequency block, sub-channel id,
 * data service component type, sub-channel size, FEC scheme and service id, then the 16-byte
 * service label in the EBU Latin character set, padded with spaces.
 */
public class DABChannel {
    public int operationMode;
    private int frequencyBlock;
    private int subChannelId;
    private int dataServiceComponentType;
    private int subChannelSize;
    private int fecScheme;
    private int sid;
    private String sl;

    public static DABChannel getChDbFromData(byte[] data) {
        // data must start with the 28 bytes of the seven ints, else getInt throws
        // BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        DABChannel ch = new DABChannel();
        ch.operationMode = buf.getInt();
        ch.frequencyBlock = buf.getInt();
        ch.subChannelId = buf.getInt();
        ch.dataServiceComponentType = buf.getInt();
        ch.subChannelSize = buf.getInt();
        ch.fecScheme = buf.getInt();
        ch.sid = buf.getInt();
        StringBuilder label = new StringBuilder();
        // Every byte after the ints is label; a record of sCHDATA_SIZE bytes leaves 16. Each byte
        // maps to a character of the EBU table by its row and cell.
        while (buf.hasRemaining()) {
            byte b = buf.get();
            label.append(EBUChar.EBU_SET[EBUChar.getRow(b)][EBUChar.getCel(b)]);
        }
        // trim drops the space padding: a 9-letter name padded to 16 bytes gives the 9 letters.
        ch.sl = label.toString().trim();
        return ch;
    }

    public String getSl() {
        return sl;
    }

    public int getSid() {
        return sid;
    }

    public int getOperationMode() {
        return operationMode;
    }

    public int getFrequencyBlock() {
        return frequencyBlock;
    }

    public int getSubChannelId() {
        return subChannelId;
    }

    public int getDataServiceComponentType() {
        return dataServiceComponentType;
    }

    public int getSubChannelSize() {
        return subChannelSize;
    }

    public int getFecScheme() {
        return fecScheme;
    }
}
