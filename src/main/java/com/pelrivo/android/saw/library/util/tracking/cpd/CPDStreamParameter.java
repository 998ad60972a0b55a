/*
 * Lists the stream-play attributes sent to CPD, with the same name, mandatory-flag, fixed-value
 * and type fields as the page-view set. getValueForParameter draws values from the Player
 * singleton's current data object. The STREAM_META_* and META_* names (the latter with a leading
 * non-breaking space) share cases and so resolve to identical values. Tier 1, tier 2 and the UID
 * come only from a StreamDataObject; any other data object, or none at all, yields "".
 */
package com.pelrivo.android.saw.library.util.tracking.cpd;

import text.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;

import java.util.MissingResourceException;

public enum CPDStreamParameter {
    /**
     * note: leading non-breaking whitespace is intended for STREAM_NAME!
     */
    STREAM_NAME("\u00A0_kpa_stream_name"                     , true,  "" , CPDParameterType.PAGE),
    /**
     * CPD_SEND has no case in getValueForParameter and falls to default, so only its fixed value
     * carries "play".
     */
    CPD_SEND("_kpa_cpd_send"                              , true,  "play", CPDParameterType.PAGE),
    STREAM_META_TAXONOMY_1("_kpa_stream_meta_taxonomy_1"  , false, "" , CPDParameterType.PAGE),   //Tier 1 of the current stream
    STREAM_META_TAXONOMY_2("_kpa_stream_meta_taxonomy_2"  , false, "" , CPDParameterType.PAGE),   //Tier 2 of the current stream
    STREAM_META_TAXONOMY_3("_kpa_stream_meta_taxonomy_3"  , false, "" , CPDParameterType.PAGE),
    STREAM_META_TAXONOMY_4("_kpa_stream_meta_taxonomy_4"  , false, "" , CPDParameterType.PAGE),
    STREAM_META_TAXONOMY_ID("_kpa_stream_meta_taxonomy_id", false, "" , CPDParameterType.PAGE),   //UID of the current stream

    META_TAXONOMY_1("\u00A0_kpa_meta_taxonomy_1"             , false, "" , CPDParameterType.PAGE),   //Tier 1 of the current stream
    META_TAXONOMY_2("\u00A0_kpa_meta_taxonomy_2"             , false, "" , CPDParameterType.PAGE),   //Tier 2 of the current stream
    META_TAXONOMY_3("\u00A0_kpa_meta_taxonomy_3"             , false, "" , CPDParameterType.PAGE),
    META_TAXONOMY_4("\u00A0_kpa_meta_taxonomy_4"             , false, "" , CPDParameterType.PAGE),
    META_TAXONOMY_ID("\u00A0_kpa_meta_taxonomy_id"           , false, "" , CPDParameterType.PAGE);   //UID of the current stream

    /**
     * attribute name to send to CPD with the value
     */
    private final String attributeName;

    /**
     * the data is mandatory or not
     */
    private final boolean mandatory;

    /**
     * fixed value for this parameter
     */
    private final String fixedValue;

    private final CPDParameterType type;

    CPDStreamParameter(String attributeName, boolean mandatory, String fixedValue, CPDParameterType type) {
        this.attributeName = attributeName;
        this.mandatory = mandatory;
        this.fixedValue = fixedValue;
        this.type = type;
    }

    String getAttributeName() {
        return attributeName;
    }

    String getFixedValue() {
        return fixedValue;
    }

    boolean isMandatory() {
        return mandatory;
    }

    CPDParameterType getType() {
        return type;
    }

    /**
     * The stream-name resource is read once without format arguments as an existence check and
     * then used as a format string, which is the mismatch the lint suppression covers.
     */
    @SuppressLint("StringFormatInvalid")
    static String getValueForParameter(Context context, CPDStreamParameter cpdParameter) {
        String res;

        switch (cpdParameter) {
            case STREAM_NAME:
                // The resource is checked before the player, so an empty resource throws even when
                // nothing is playing.
                res = context.getString(ResourceIds.string.cpd_kpa_stream_name);
                if (StringUtils.isEmpty(res)) {
                    throw new MissingResourceException("Missing CPD STREAM String - has App CPD Tracking?", "String", "cpd_kpa_stream_name");
                }

                // With no data object or an empty name, the attribute is sent as "".
                if (Player.getInstance().dataObject() == null ||
                        StringUtils.isEmpty(Player.getInstance().dataObject().getName())) {
                    return "";
                }

                // The name is passed as the format argument. For example, a resource of "%s" with
                // a stream named "Rock" gives "Rock".
                return context.getString(ResourceIds.string.cpd_kpa_stream_name,
                        Player.getInstance().dataObject().getName());

            case STREAM_META_TAXONOMY_1:
            case META_TAXONOMY_1:
                // The instanceof check must come before the cast in the same condition; the
                // short-circuit || stops the cast from running on other data-object types.
                if (Player.getInstance().dataObject() == null ||
                        !(Player.getInstance().dataObject() instanceof StreamDataObject) ||
                        StringUtils.isEmpty(((StreamDataObject) Player.getInstance().dataObject()).getCpTier1())) {
                    return "";
                }

                return ((StreamDataObject) Player.getInstance().dataObject()).getCpTier1();

            case STREAM_META_TAXONOMY_2:
            case META_TAXONOMY_2:
                if (Player.getInstance().dataObject() == null ||
                        !(Player.getInstance().dataObject() instanceof StreamDataObject) ||
                        StringUtils.isEmpty(((StreamDataObject) Player.getInstance().dataObject()).getCpTier2())) {
                    return "";
                }

                return ((StreamDataObject) Player.getInstance().dataObject()).getCpTier2();

            // Tiers 3 and 4 are always "", whatever is playing.
            case STREAM_META_TAXONOMY_3:
            case STREAM_META_TAXONOMY_4:
            case META_TAXONOMY_3:
            case META_TAXONOMY_4:
                return "";

            case STREAM_META_TAXONOMY_ID:
            case META_TAXONOMY_ID: {
                if (Player.getInstance().dataObject() == null ||
                        !(Player.getInstance().dataObject() instanceof StreamDataObject) ||
                        StringUtils.isEmpty(((StreamDataObject) Player.getInstance().dataObject()).getCpUID())) {
                    return "";
                }

                return ((StreamDataObject) Player.getInstance().dataObject()).getCpUID();
            }

            // Reached by CPD_SEND, because every other entry has its own case.
            default:
                return "";
        }
    }
}
