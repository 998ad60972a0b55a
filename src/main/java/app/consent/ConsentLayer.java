package app.consent;

public enum ConsentLayer {
    FIRST_LAYER,
    NONE;

    /**
     * Built once from values(), which follows declaration order, so reordering constants changes
     * it.
     */
    private static final R4.a_2 LOOKUP = R4.b_2.a(ConsentLayer.values());
}
