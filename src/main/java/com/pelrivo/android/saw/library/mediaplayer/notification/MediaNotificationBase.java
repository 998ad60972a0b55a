/*
 * Empty abstract class; it declares no members and adds no behavior.
 */
package com.pelrivo.android.saw.library.mediaplayer.notification;

public abstract class MediaNotificationBase {
}
