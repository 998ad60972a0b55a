package device

internal object MapUtils {

    /**
     * 如果需要添加的 value 不为空，则添加 key-value 到 Map 中
     */
    fun putIfNotNull(
        map: MutableMap<String, Any?>, key: String, value: Any?
    ) {
        // A null value leaves any existing entry under the key unchanged rather than removing it.
        value?.let {
            map[key] = value
        }
    }
}
