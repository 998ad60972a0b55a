package app.session;

import app.sink.DataSink;

public interface SessionHandler {
    void onStart();

    void onStop();

    /**
     * Takes a key k and a fallback string def.
     */
    String resolveValue(String k, String def);

    void clear();

    void removeEntry(String k);

    void setSink(DataSink pullSink);


    String transform(String k);
}
