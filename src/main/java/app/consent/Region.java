/*
 * Two regions, with a Kotlin EnumEntries list built from values().
 */
package app.consent;

public enum Region {
    WORLD,
    EU;

    private static final kotlin.enums.EnumEntries LOOKUP = kotlin.enums.EnumEntriesKt.enumEntries(Region.values());
}
