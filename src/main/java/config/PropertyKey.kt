package config

/** A key of the SDK's own event properties ("ope_" prefix); the constants are the key names. */
data class PropertyKey(val value: String) {
    companion object {
        /**
         * This is a String, not a PropertyKey. As a data class, every PropertyKey built from this
         * name is equal to the others.
         */
        const val ITEM_URI = "ope_item_uri"
    }
}
