package com.pelrivo.breakingpush;

/**
 * The notification types; toString gives the value of the payload's "typ" key.
 */
public enum NotificationType {
    SYSTEM("system"),
    TEXT("text"),
    ARTICLE("article"),
    IMAGE("image"),
    COLLAGE("collage"),
    VIDEO("video"),
    AUDIO("audio"),
    SILENT("silent"),
    /**
     * Here the wire value "custom" differs from the constant name; payload values match toString,
     * not name().
     */
    CUSTOM1("custom");

    private final String typ;

    NotificationType(String typ) {
        this.typ = typ;
    }

    @Override
    public String toString() {
        return typ;
    }
}
