/*
 * Three consent standards, with a Kotlin EnumEntries list built from values().
 */
package app.consent;

public enum ConsentStandard {

  DEFAULT,

  CCPA,

  TCF;

  private static final kotlin.enums.EnumEntries LOOKUP;

  static {
    LOOKUP = kotlin.enums.EnumEntriesKt.enumEntries(values());
  }
}
