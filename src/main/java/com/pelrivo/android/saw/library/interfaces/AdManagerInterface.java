/*
 * Supplies the ad unit IDs for the list-item banner and the pop player banner.
 */
package com.pelrivo.android.saw.library.interfaces;

public interface AdManagerInterface {

	String getListItemBannerID();

    String getPopPlayerBannerID();
}
