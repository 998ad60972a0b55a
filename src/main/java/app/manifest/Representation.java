package app.manifest;

/**
 * One encoded version of the content of an adaptation set.
 */
public class Representation {
}
