// Stand-in for MMKV (com.tencent.mmkv): its native library is built for Android devices only and
// can't load on this host. Only the members MmkvManager calls, each storage kept in Android's
// SharedPreferences under its id, looked up through the context of the last initialize().
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps each id's values in SharedPreferences file mmkv_ plus that id, through the application
 * context saved by initialize().
 */
class MMKV private constructor(private val mmapID: String) {
    private val prefs: SharedPreferences get() = context.getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE)

    // Written to memory at once and to disk in the background, as MMKV's memory map is.
    fun encode(key: String, value: String?): Boolean = true.also { prefs.edit().putString(key, value).apply() }
    /**
     * These encode overloads always return true, whereas MMKV's report whether the write
     * succeeded.
     */
    fun encode(key: String, value: Long): Boolean = true.also { prefs.edit().putLong(key, value).apply() }
    fun encode(key: String, value: Boolean): Boolean = true.also { prefs.edit().putBoolean(key, value).apply() }
    fun encode(key: String, value: Set<String>?): Boolean = true.also { prefs.edit().putStringSet(key, value).apply() }

    fun decodeString(key: String): String? = prefs.getString(key, null)
    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)
    fun decodeStringSet(key: String): MutableSet<String>? = prefs.getStringSet(key, null)?.toMutableSet()

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun allKeys(): Array<String> = prefs.all.keys.toTypedArray()

    companion object {
        private lateinit var context: Context

        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        fun mmkvWithID(mmapID: String): MMKV = MMKV(mmapID)
    }
}
