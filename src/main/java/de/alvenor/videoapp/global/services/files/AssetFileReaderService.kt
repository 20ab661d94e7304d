/*
 * Loads a JSON file from the app's assets and parses it into a JSONObject; read and parse failures
 * are printed and turn into a null result rather than an exception.
 */
package de.alvenor.videoapp.global.services.files

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.nio.charset.Charset

class AssetFileReaderService(private val context: Context) : IAssetFileReaderService {

    /**
     * Returns a new JSONObject or null
     */
    override fun getJSONAssetNamed(fileName: String): JSONObject? {
        var jsonData: JSONObject? = null
        try {
            // A missing or unreadable file gives null from readAssetFile, so no JSONObject is
            // built.
            readAssetFile(fileName)?.let {
                jsonData = JSONObject(it)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonData
    }

    /**
     * Reads an asset file and returns the file as a string
     */
    private fun readAssetFile(fileName: String): String? {
        return try {
            val inputStream = context.assets.open(fileName)
            // The buffer is sized from available() and filled with one read call, then decoded as
            // UTF-8.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            //write the inputStream to a String
            val charset: Charset = Charsets.UTF_8
            val string = String(buffer, charset)
            string

        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }
}
