package de.alvenor.videoapp.global.helper

import android.content.Context
import android.util.Log
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.decodeFromBase64String
import de.alvenor.videoapp.global.extensions.encodeToBase64String

/**
 * Wraps one SharedPreferences file. Writes with a null key are skipped, and reads fall back to the
 * default when the stored value has another type.
 */
class PersistentDataUtil (private val mContext: Context) {

    init {
        // Overwrites the shared companion SETTING_FILE. Until the first instance is created, the
        // name is "YE_SETTINGS", and every instance reads and writes the file named here.
        SETTING_FILE = mContext.getString(R.string.settingsName)

        val prefs = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)
        val map = prefs.all

        // An empty preferences file is taken as a fresh install. The flag written next makes the
        // file non-empty, so later constructions skip this branch.
        val isFreshInstall = map.isEmpty()

        if(isFreshInstall) {
            Log.d("Persistent", "This app is a fresh installation")
            storeBoolWithKey(true, "ye_should_log_first_app_open")
        }

    }

    /** method to save(put) a string value mapped with a string key */
    fun storeStringWithKey(value: String?, key: String?) {
        if (key != null) {
            val settings = mContext.getSharedPreferences( SETTING_FILE, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putString(key, value)
            // commit writes synchronously on the calling thread.
            editor.commit()
        }
    }

    /** method to get(hold) string value mapped with a string key */
    fun loadStringForKey(key: String?): String? {
        return loadStringForKeyAndDefault(key, null)
    }

    /** method to get(hold) string value mapped with a string key AND a default value */
    fun loadStringForKeyAndDefault(key: String?, defaultValue: String?): String? {
        val settings = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)
        var result = defaultValue
        try {
            // getString throws ClassCastException when the key holds another type; in that case
            // the default is returned.
            result = settings.getString(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /** method to save(put) a string value mapped with a string key */
    fun storeStringWithKeyEncoded(value: String?, key: String?): Any? {
        var result: Any? = null
        try {
            val settings = mContext.getSharedPreferences( SETTING_FILE, Context.MODE_PRIVATE)
            val editor = settings.edit()
            // A null value is stored as an empty string rather than removing the key.
            val encodedValue = value?.encodeToBase64String() ?: ""
            // Returns the Boolean from commit, or Unit if an exception was thrown.
            result = editor.putString(key, encodedValue).commit()
        } catch (e: Exception) {
            e.printStackTrace()
            result = Unit
        }
        return result
    }

    /** method to get(hold) string value mapped with a string key */
    fun loadStringForKeyDecoded(key: String?): String? {
        var result: String? = null
        try {
            // A null default means an absent key returns null without decoding.
            val encodedStringFromStorage = loadStringForKeyAndDefault(key, null)
            if (encodedStringFromStorage != null) {
                result = encodedStringFromStorage.decodeFromBase64String()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /** method to get(hold) string value mapped with a string key AND a default value */
    fun loadStringForKeyAndDefaultDecoded(key: String?, defaultValue: String?): String? {
        var result = defaultValue
        try {
            val settings = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)
            // When the key is absent, the default is also passed through the decoder, so the
            // caller must supply it in encoded form. If decoding throws, the raw default is
            // returned.
            val encodedStringFromStorage = settings.getString(key, defaultValue)
            if (encodedStringFromStorage != null) {
                result = encodedStringFromStorage.decodeFromBase64String()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /** method to remove a string key */
    fun removeKey(key: String?) {
        if (key != null) {
            val settings = mContext.getSharedPreferences( SETTING_FILE, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.remove( key)
            editor.commit()
        }
    }

    /** method to save(put) an integer value mapped with a string key */
    fun storeIntWithKey(value: Int, key: String?) {
        if (key != null) {
            val settings = mContext.getSharedPreferences( SETTING_FILE, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putInt(key, value)
            editor.commit()
        }
    }

    /** method to get(hold) integer value mapped with a string key */
    fun loadIntForKey(key: String?): Int {
        // An absent key reads as 0, the same as a stored 0.
        return loadIntForKeyAndDefault(key, 0)
    }

    /** method to get(hold) integer value mapped with a string key AND a default value */
    fun loadIntForKeyAndDefault(key: String?, defaultValue: Int): Int {
        val settings = mContext.getSharedPreferences(  SETTING_FILE, Context.MODE_PRIVATE )
        var result = defaultValue

        try{
            result = settings.getInt(key, defaultValue)


        }
        catch (e: Exception){
            e.printStackTrace()

        }
        return result
    }

    /** method to store(put) boolean values mapped by a string key into android shared preferences  */
    fun storeBoolWithKey(value: Boolean?, key: String?) {
        // A null value skips the write and leaves any existing entry unchanged.
        if (key != null && value != null) {
            val settings = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)
            val editor =
                settings.edit()
            editor.putBoolean(key, value)
            editor.commit()
        }
    }

    /** method to get(hold) boolean values mapped by a string key from android shared preferences  */
    fun loadBoolForKey(key: String?): Boolean {
        return loadBoolForKeyAndDefaultValue(key, false)
    }

    /** method to get(hold) boolean values mapped by a string key from android shared preferences  */
    fun loadBoolForKeyAndDefaultValue(key: String?, defaultValue: Boolean): Boolean {
        //get a reference to shared preferences : mContext will give the (this view) the app context for prefs to use
        val settings = mContext.getSharedPreferences(  SETTING_FILE, Context.MODE_PRIVATE)
        var result = defaultValue
        try {
            result = settings.getBoolean(key, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /** method to store(put) long values mapped by a string key into android shared preferences  */
    fun storeLongWithKey(value: Long?, key: String?) {
        if (key != null && value != null) {
            val settings = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)

            val editor = settings.edit()
            editor.putLong(key, value)
            editor.commit()
        }
    }

    /** method to get(hold) long values mapped by a string key from android shared preferences  */
    fun loadLongForKey(key: String?): Long {
        return loadLongForKeyAndDefaultValue(key, 0)
    }

    /** method to get(hold) long values mapped by a string key from android shared preferences  */
    fun loadLongForKeyAndDefaultValue(key: String?, defaultValue: Long): Long {
        //get a reference to shared preferences : mContext will give the (this view) the app context for prefs to use
        val settings = mContext.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)

        var result = defaultValue

        try {
            result = settings.getLong(key, defaultValue)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Uses the passed context rather than mContext, with the same SETTING_FILE. The list is stored
     * as comma-joined text, e.g. [1, null, 3] becomes "1,null,3".
     */
    fun storeIntArrayList(
        list: List<Int?>?,
        key: String?,
        context: Context?
    ) {
        if (list == null || key.isNullOrEmpty() || context == null) {
            return
        }
        val settings = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)
            ?: return
        val editor = settings.edit()
            ?: return
        val intArrayListString = list.joinToString(",")
        editor.putString(key, intArrayListString)
        // apply writes asynchronously, unlike the commit used by the other writers.
        editor.apply()
    }

    fun getIntArrayList(
        key: String?,
        context: Context?
    ): List<Int> {
        if (key.isNullOrEmpty() || context == null) {
            return listOf()
        }
        val settings = context.getSharedPreferences(SETTING_FILE, Context.MODE_PRIVATE)
            ?: return listOf()
        val intArrayListString: String?
        try {
            intArrayListString = settings.getString(key, "")
        } catch (cce: ClassCastException) {
            return listOf()
        }
        // Pieces that are not integers are dropped, e.g. "1,null,3" gives [1, 3]. An absent key
        // reads as "", which yields an empty list.
        return intArrayListString?.split(",")
            ?.mapNotNull { it.toIntOrNull() } ?: listOf()
    }

    companion object {
        /**
         * Mutable, and replaced by each new instance's init.
         */
        var SETTING_FILE = "YE_SETTINGS"
    }

}
