package net.s17s.s17ray.data

import android.content.Context
import android.content.SharedPreferences
import net.s17s.s17ray.RKApplication

/** The app's settings, kept in the "app" preferences. */
object AppPrefs {

    private val prefs: SharedPreferences
        get() = RKApplication.instance!!.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
