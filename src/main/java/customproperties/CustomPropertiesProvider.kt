package customproperties

/** Adds the properties every event carries to an event's payload. */
interface CustomPropertiesProvider {
    /**
     * Implementations write into the given map rather than returning a new one.
     */
    fun addProperties(map: MutableMap<String, Any?>)
}

/** The app sets no properties for every event, so there is nothing to add. */
class CustomPropertiesProviderImpl : CustomPropertiesProvider {
    /**
     * Leaves the payload unchanged.
     */
    override fun addProperties(map: MutableMap<String, Any?>) {}
}
