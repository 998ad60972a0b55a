package com.pelrivo.android.saw;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resourcesLoad() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertEquals("Radio", c.getString(R.string.app_name));
        assertEquals("com.pelrivo.android.saw", c.getPackageName());
    }
}
