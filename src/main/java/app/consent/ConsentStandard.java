package app.consent;

public enum ConsentStandard {

  DEFAULT,

  CCPA,

  TCF;

  private static final R4.a_2 LOOKUP;

  static {
    // Built once from values(), which follows declaration order, so reordering constants changes
    // it.
    LOOKUP = R4.b_2.a(values());
  }
}
