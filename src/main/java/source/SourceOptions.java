package source;

/**
 * Options a media item carries for its source; the player service keeps them with the item.
 */
public interface SourceOptions {

    String getLog();
}
