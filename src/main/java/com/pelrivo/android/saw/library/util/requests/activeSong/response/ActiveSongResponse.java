package com.pelrivo.android.saw.library.util.requests.activeSong.response;

/**
 * The answer of the active-song endpoint; its content is not read.
 */
public class ActiveSongResponse {
}
