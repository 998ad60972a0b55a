package app.sink;

/**
 * Where a SessionHandler hands its values on to.
 */
public interface DataSink {
}
