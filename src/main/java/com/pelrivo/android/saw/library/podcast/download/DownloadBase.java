/*
 * Empty abstract base type for the download package.
 */
package com.pelrivo.android.saw.library.podcast.download;

public abstract class DownloadBase {
}
