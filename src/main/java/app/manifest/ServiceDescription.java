package app.manifest;

/**
 * Playback settings the service asks for, such as the target live offset.
 */
public class ServiceDescription {
}
