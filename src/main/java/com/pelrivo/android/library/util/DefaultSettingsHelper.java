package com.pelrivo.android.library.util;

import text.StringUtils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.Properties;

/**
 * Provides basic methods for handling default settings per
 * application version defined in a common settings assets
 * config file.
 * <p/>
 * Each application may have more than just one settings configuration
 * file in the assets folder. To use this class it must be defined that
 * the current settings configuration is the one to use.
 * <p/>
 * The file exists with an KEY=VALUE structure or like the example below.
 * It may be possible to set the configuration for more than just one
 * version but the configuration per version must be defined with the
 * same structure within the file.
 * <p/>
 * Example:
 *
 * <pre>
 * versions=1,2
 *
 * version.1.setting.1.key=swipe
 * version.1.setting.1.value=true
 * version.1.setting.1.type=boolean
 *
 * version.1.setting.2.key=autoSearch
 * version.1.setting.2.value=0
 * version.1.setting.2.type=int
 *
 * version.2.setting.1.key=autoSearchOld
 * version.2.setting.1.value=scanned
 * version.2.setting.1.type=string
 * </pre>
 * <p/>
 * The name of the application configuration file is only used if
 * an update to a higher version is recognized.
 * <p/>
 * This can be checked by using the versionCode of the manifest and
 * the internal value of {@code DefaultSettingsHelper#SETTINGS_KEY_INSTALLED_VERSION}
 * <p/>
 * If the versionCode is greater than the installed versionCode the
 * settings configuration file is read, in the order of the listed versions.
 */
public class DefaultSettingsHelper
{
	private static final String TAG = "DefaultSettingsHelper";
	/**
	 * Stored in the common settings and holds the last versionCode whose defaults were applied. It
	 * is compared using SettingsHelper.getInteger.
	 */
	public static final String SETTINGS_KEY_INSTALLED_VERSION = DefaultSettingsHelper.class.getSimpleName() + ".INSTALLED_VERSION";

	/**
	 * Checks the configuration for default settings per version number and
	 * sets the default settings in the common settings if the currently installed
	 * version is lower than the versionCode of the application manifest.
	 *
	 * @param context        the context to user
	 * @param settingsConfig the name of the settings configuration file including the path (from the assets)
	 */
	public static void checkDefaultSettings(Context context, String settingsConfig)
	{
		if (settingsConfig == null)
		{
			Log.w(TAG, "called DefaultSettingsHelper with empty settings config file");
			return;
		}

		try
		{
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();

			int versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
			int installedVersionCode = SettingsHelper.getInteger(context, SETTINGS_KEY_INSTALLED_VERSION);

			// Defaults are applied only once per upgrade. Each later run with the same versionCode
			// takes the else branch.
			if (versionCode > installedVersionCode)
			{
				Properties props = new Properties();
				props.load(context.getAssets().open(settingsConfig));

				String key = null;
				String type = null;
				String value = null;
				String versions = props.getProperty("versions", "");
				// With "versions" missing, the split yields one empty string, and Integer.valueOf
				// then throws NumberFormatException, which is not caught here.
				String[] split = versions.split(",");
				int settingCount = 0;

				// run through all configured versions

				for (String version : split)
				{
					int installVersion = Integer.valueOf(version);

					// Only versions newer than the installed one are applied, in the order they
					// are listed. A later entry can overwrite a key set by an earlier one.
					if (installVersion > installedVersionCode)
					{
						settingCount = 1;

						// Settings are numbered from 1 without gaps. The first index where both
						// key and value are empty ends that version's list.
						while (true)
						{
							key = props.getProperty("version." + version + ".setting." + settingCount + ".key", "");
							type = props.getProperty("version." + version + ".setting." + settingCount + ".type", "");
							value = props.getProperty("version." + version + ".setting." + settingCount + ".value", "");

							if (StringUtils.isEmpty(key) && StringUtils.isEmpty(value))
							{
								Log.d(TAG, "no more setting for version " + version + " found => break");
								break;
							}

							// Unknown or missing types are stored as strings. An "int" value that
							// does not parse throws NumberFormatException.
							if ("boolean".equals(type))
							{
								SettingsHelper.set(context, key, Boolean.valueOf(value).booleanValue());
							}
							else if ("int".equals(type))
							{
								SettingsHelper.set(context, key, Integer.valueOf(value).intValue());
							}
							else
							{
								SettingsHelper.set(context, key, value);
							}

							Log.i(TAG, "set setting '" + key + "' to value '" + value + "'");

							settingCount++;
						}
					}
				}

				Log.i(TAG, "set installedVersion from '" + installedVersionCode + "' to '" + versionCode + "'");

				// Written only after every listed version has been processed. If an exception is
				// thrown before this, the next launch applies everything again.
				SettingsHelper.set(context, SETTINGS_KEY_INSTALLED_VERSION, versionCode);
			}
			else
			{
				Log.i(TAG, "versionCode " + versionCode + " is not greater than installedVersion " + installedVersionCode);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.i(TAG, "can't determine versionCode");
		}
		catch (IOException e)
		{
			Log.i(TAG, "can't determine settings config file '" + settingsConfig + "'");
		}
	}
}
