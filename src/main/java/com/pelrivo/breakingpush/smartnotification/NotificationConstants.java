/*
 * Names the data payload keys a push may carry, as shared constants so the code that reads and
 * builds notifications uses the same strings. The private constructor prevents instances.
 */
package com.pelrivo.breakingpush.smartnotification;

/**
 * The keys of a push's data payload (besides "typ", "style" and "payload").
 */
public final class NotificationConstants {
    /**
     * The constant name differs from its value: payloads carry "push_id".
     */
    public static final String DATA_KEY_SERVER_ID = "push_id";
    public static final String DATA_KEY_REFERENCE = "reference";
    public static final String DATA_KEY_UPDATE = "update";
    public static final String DATA_KEY_CONTENT_ID = "content_id";
    public static final String DATA_KEY_TITLE = "title";
    public static final String DATA_KEY_MESSAGE = "message";
    public static final String DATA_KEY_TEXT_LONG = "text_long";
    public static final String DATA_KEY_ICON = "icon";
    public static final String DATA_KEY_IMAGE_URL = "image_url";
    public static final String DATA_KEY_AUDIO_URL = "audio_url";
    public static final String DATA_KEY_VIDEO_URL = "video_url";
    public static final String DATA_KEY_ALERT_MODE = "alert_mode";
    public static final String DATA_KEY_ALERT_SOUND = "alert_sound";
    public static final String DATA_KEY_CUSTOM_SMALL_VIEW_LAYOUT = "small_layout";
    public static final String DATA_KEY_CUSTOM_BIG_VIEW_LAYOUT = "big_layout";
    public static final String DATA_KEY_SHOW_TIME = "show_time";
    public static final String DATA_KEY_SHOW_DETAILS = "show_details";
    public static final String DATA_KEY_TOGGLE_DETAILS = "toggle_details";
    public static final String DATA_KEY_DEEP_LINK = "deep_link";
    public static final String DATA_KEY_DEEP_LINK1 = "deep_link1";
    public static final String DATA_KEY_DEEP_LINK2 = "deep_link2";
    public static final String DATA_KEY_DEEP_LINK3 = "deep_link3";
    /**
     * Button keys in the payload are numbered (button1_, button2_) while the constants say FIRST
     * and SECOND. Only two text/ref pairs have keys here.
     */
    public static final String DATA_KEY_FIRST_BUTTON_TEXT = "button1_text";
    public static final String DATA_KEY_FIRST_BUTTON_REF = "button1_ref";
    public static final String DATA_KEY_SECOND_BUTTON_TEXT = "button2_text";
    public static final String DATA_KEY_SECOND_BUTTON_REF = "button2_ref";
    public static final String DATA_KEY_SHOW_IMAGE_BUTTON = "show_image_button";
    /**
     * The payload key is "image_button", and its data is under "image_button_data".
     */
    public static final String DATA_KEY_IMAGE_BUTTON_RESOURCE = "image_button";
    public static final String DATA_KEY_IMAGE_BUTTON_DATA = "image_button_data";
    public static final String DATA_KEY_COLLAGE_GRAVITY = "collage_gravity";
    /**
     * Collage keys come in numbered sets: an image URL and a title for each of three tiles.
     */
    public static final String DATA_KEY_COLLAGE_IMAGE1_URL = "collage_image1_url";
    public static final String DATA_KEY_COLLAGE_IMAGE2_URL = "collage_image2_url";
    public static final String DATA_KEY_COLLAGE_IMAGE3_URL = "collage_image3_url";
    public static final String DATA_KEY_COLLAGE_IMAGE1_TITLE = "collage_image1_title";
    public static final String DATA_KEY_COLLAGE_IMAGE2_TITLE = "collage_image2_title";
    public static final String DATA_KEY_COLLAGE_IMAGE3_TITLE = "collage_image3_title";

    private NotificationConstants() {
    }
}
