package app.manifest;

/**
 * How a client syncs its clock with the server's time.
 */
public class UtcTiming {
}
