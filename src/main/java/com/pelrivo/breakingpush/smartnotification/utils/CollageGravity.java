package com.pelrivo.breakingpush.smartnotification.utils;

/**
 * Where the three tiles of a collage notification sit around the main image.
 */
public enum CollageGravity {
    TOP, BOTTOM, LEFT, RIGHT
}
