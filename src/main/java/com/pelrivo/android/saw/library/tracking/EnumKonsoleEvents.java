/*
 * Maps tracking event constants to numeric codes returned as strings; APP_START yields "10".
 */
package com.pelrivo.android.saw.library.tracking;

public enum EnumKonsoleEvents {
    APP_START(10),
    STREAM_START(20);

    private final int value;

    EnumKonsoleEvents(int theValue){
        this.value = theValue;
    }

    public String getValue(){
        return String.valueOf(this.value);
    }
}
