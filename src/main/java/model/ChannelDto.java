package model;

/**
 * One entry of the channel list a stream-channels URL answers ({"data":[{"id", "details":{...}}]}),
 * as Gson reads it.
 */
public class ChannelDto {
    /**
     * Public fields named as the JSON keys, since Gson sets them by name. A missing key leaves the
     * field null.
     */
    public String id;
    public Details details;

    public static class Details {
        public String title;
        public String subtitle;
        public String description;
        public String iconName;
    }
}
