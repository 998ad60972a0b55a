package com.lge.broadcast.tdmb;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DmbTest {
    // The tuner's native library is not on this host, so opening the device fails to link, which
    // DMBHandler.openDMB catches and reports as false.
    @Test
    public void openFailsWithoutTheNativeLibrary() {
        assertThrows(UnsatisfiedLinkError.class, Dmb::open);
    }
}
