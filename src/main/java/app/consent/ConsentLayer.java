/*
 * Two consent layers, with a Kotlin EnumEntries list built from values().
 */
package app.consent;

public enum ConsentLayer {
    FIRST_LAYER,
    NONE;

    private static final kotlin.enums.EnumEntries LOOKUP = kotlin.enums.EnumEntriesKt.enumEntries(ConsentLayer.values());
}
