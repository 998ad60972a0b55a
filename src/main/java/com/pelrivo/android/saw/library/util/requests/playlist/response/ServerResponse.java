package com.pelrivo.android.saw.library.util.requests.playlist.response;

/**
 * The server's answer to a playlist like; its content is not read.
 */
public class ServerResponse {
}
