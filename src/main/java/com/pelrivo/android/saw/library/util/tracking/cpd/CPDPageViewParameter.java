/*
 * Lists the page-view attributes sent to CPD. Each entry has a wire name, a mandatory flag, a
 * fixed value and a CPDParameterType group (PAGE, USER or CONSENT). getValueForParameter works out
 * the current value for an entry from string resources, CPDHelper's stored user id and segments,
 * one consent preference, and network state. Entries without a case resolve to "".
 */
package com.pelrivo.android.saw.library.util.tracking.cpd;

import text.StringUtils;

import android.content.Context;

import com.pelrivo.android.library.util.NetworkConnectionHelper;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.ResourceIds;

import java.util.MissingResourceException;

public enum CPDPageViewParameter {
    /**
     * note: leading non-breaking whitespace is intended for CPD_DOMAIN!
     */
    CPD_DOMAIN("\u00A0_kpa_domain"                        , true,  "" , CPDParameterType.PAGE),   //Value is read from the string resource "cpd_kpa_domain"
    CPD_STATUS("_kpa_cpd_status"                          , true,  "" , CPDParameterType.PAGE),   //Value is read from the string resource "cpd_kpa_cpd_status"
    /**
     * Its fixed value "init" is the same text that getValueForParameter returns through
     * CPDHelper.CPD_APP_START.
     */
    CPD_SEND("_kpa_cpd_send"                              , true,  "init", CPDParameterType.PAGE),
    USER_LISTENER_ID("_kua_user_listenerid"               , true,  "" , CPDParameterType.USER),   //The stored listener user ID
    /**
     * The position, email, age, sex and postcode entries have no case in getValueForParameter, so
     * they always resolve to "" there.
     */
    USER_POSITION_LAT("_kua_user_position_lat"            , false, "" , CPDParameterType.USER),
    USER_POSITION_LONG("_kua_user_position_long"          , false, "" , CPDParameterType.USER),
    USER_POSITION_ACCURACY("_kua_user_position_accuracy"  , false, "" , CPDParameterType.USER),
    USER_STATUS("_kua_user_status"                        , true,  "" , CPDParameterType.USER),   //The stored segments
    USER_STATUS_LENGTH("_kpa_user_status_length"          , true,  "" , CPDParameterType.USER),   //The number of stored segments
    USER_CONNECTION_TYPE("_kua_user_connection_type"      , false, "" , CPDParameterType.USER),   //The connection type: cell, wifi or none
    USER_EMAIL_SHA256("_kua_email_sha256"                 , false, "" , CPDParameterType.USER),
    USER_AGE("_kua_alter"                                 , false, "" , CPDParameterType.USER),
    USER_AGE_RANGE("_kua_alter_range"                     , false, "" , CPDParameterType.USER),
    USER_SEX("_kua_geschlecht"                            , false, "" , CPDParameterType.USER),
    USER_PLZ("_kua_plz"                                   , false, "" , CPDParameterType.USER),
    USER_PLZ_SHORT("_kua_plz_kurz"                        , false, "" , CPDParameterType.USER),

    CONSENT_DC("dc"                                       , true,  "" , CPDParameterType.CONSENT), //Consent flag: 1=yes; 0=no
    CONSENT_CD("cd"                                       , true,  "" , CPDParameterType.CONSENT), //Consent flag: 1=yes; 0=no
    CONSENT_TG("tg"                                       , true,  "" , CPDParameterType.CONSENT), //Consent flag: 1=yes; 0=no
    CONSENT_AL("al"                                       , true,  "" , CPDParameterType.CONSENT), //Consent flag: 1=yes; 0=no
    CONSENT_SH("sh"                                       , true,  "" , CPDParameterType.CONSENT), //Consent flag: 1=yes; 0=no
    CONSENT_RE("re"                                       , true,  "" , CPDParameterType.CONSENT); //Always sent as 0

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

    /**
     * Group used to sort entries into page, user and consent attributes.
     */
    private final CPDParameterType type;

    CPDPageViewParameter(String attributeName, boolean mandatory, String fixedValue, CPDParameterType type) {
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
     * The empty-string checks on the domain and status resources throw an unchecked
     * MissingResourceException, so an app without these strings fails here instead of sending a
     * blank value.
     */
    static String getValueForParameter(Context context, CPDPageViewParameter cpdParameter) {
        switch (cpdParameter) {
            case CPD_SEND:
                return CPDHelper.CPD_APP_START;

            case CPD_DOMAIN:
                // res is declared in this case and reused by the CPD_STATUS case, because all
                // cases of a switch share one scope.
                int res = ResourceIds.string.cpd_kpa_domain;
                if (StringUtils.isEmpty(context.getString(res))) {
                    throw new MissingResourceException("Missing CPD DOMAIN String - has App CPD Tracking?", "String", "cpd_kpa_domain");
                }

                return context.getString(res);

            case CPD_STATUS:
                res = ResourceIds.string.cpd_kpa_cpd_status;
                if (StringUtils.isEmpty(context.getString(res))) {
                    throw new MissingResourceException("Missing CPD STATUS String - has App CPD Tracking?", "String", "cpd_kpa_cpd_status");
                }

                return context.getString(res);

            case USER_STATUS_LENGTH:
                // With "x, y" stored, this gives "2"; with nothing stored, "0".
                return CPDHelper.getSegmentsLength(context);

            case USER_STATUS:
                return CPDHelper.getSegments(context);

            case CONSENT_DC:
            case CONSENT_CD:
            case CONSENT_TG:
            case CONSENT_AL:
            case CONSENT_SH:
                // One stored preference drives all five flags together: true sends "1" for each,
                // and false or unset sends "0".
                if (SettingsHelper.getBoolean(context, CPDHelper.PREF_KRUX_CONSENT)) {
                    return "1";
                } else {
                    return "0";
                }

            case CONSENT_RE:
                return "0";

            case USER_LISTENER_ID:
                return CPDHelper.getUserId(context);

            case USER_CONNECTION_TYPE: {
                // Mobile is checked first, so if both helpers report a connection the result is
                // "cell".
                if (NetworkConnectionHelper.isConnectedViaMobile(context)) {
                    return "cell";
                } else if (NetworkConnectionHelper.isConnectedViaWiFi(context)) {
                    return "wifi";
                } else {
                    return "none";
                }
            }

            default:
                return "";
        }
    }
}
