/*
 * Checks that checkDefaultSettings writes the defaults from settings_config.properties when the
 * stored installed version is 25. The stored version then becomes 26, and a second call leaves a
 * value the user changed alone.
 */
package com.pelrivo.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsHelperTest {
	@Test
	public void writesDefaultsOfNewerVersionOnce() {
		Context context = RuntimeEnvironment.getApplication();
		// Storing version 25 makes the config's defaults count as newer than what is installed.
		SettingsHelper.set(context, DefaultSettingsHelper.SETTINGS_KEY_INSTALLED_VERSION, 25);

		DefaultSettingsHelper.checkDefaultSettings(context, "settings_config.properties");
		assertTrue(SettingsHelper.getBoolean(context, "PUSH_ENABLED"));
		assertEquals(26, SettingsHelper.getInteger(context, DefaultSettingsHelper.SETTINGS_KEY_INSTALLED_VERSION));

		SettingsHelper.set(context, "PUSH_ENABLED", false);
		// The stored version is now 26, so the defaults are not applied again and false stays.
		DefaultSettingsHelper.checkDefaultSettings(context, "settings_config.properties");
		assertFalse(SettingsHelper.getBoolean(context, "PUSH_ENABLED"));
	}
}
