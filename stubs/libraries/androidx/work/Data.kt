// Stand-in for androidx.work (not served here): a small working replacement with the members the app calls.
package androidx.work

class Data private constructor(private val values: Map<String, Any?>) {
    fun getString(key: String): String? = values[key] as? String
    fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue
    fun getDouble(key: String, defaultValue: Double): Double = values[key] as? Double ?: defaultValue
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    class Builder {
        private val values = HashMap<String, Any?>()
        fun putString(key: String, value: String?) = apply { values[key] = value }
        fun putLong(key: String, value: Long) = apply { values[key] = value }
        fun putDouble(key: String, value: Double) = apply { values[key] = value }
        /**
         * Sets no size limit; androidx throws IllegalStateException when serialized data exceeds
         * 10,240 bytes.
         */
        fun build() = Data(HashMap(values))
    }

    companion object {
        @JvmField val EMPTY = Data(emptyMap())
    }
}
