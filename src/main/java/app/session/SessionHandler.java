package app.session;

import app.sink.DataSink;

public interface SessionHandler {
    void onStart();

    void onStop();

    /**
     * Takes a key and a fallback string.
     */
    String resolveValue(String key, String fallback);

    void clear();

    void removeEntry(String key);

    void setSink(DataSink pullSink);


    String transform(String key);
}
