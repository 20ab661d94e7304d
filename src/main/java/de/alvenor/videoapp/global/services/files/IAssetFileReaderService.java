package de.alvenor.videoapp.global.services.files;

import org.json.JSONObject;

/**
 * Allows to read file data from assets
 */

public interface IAssetFileReaderService {

    /**
     * Reads the named asset as JSON
     * @param file
     * @return
     */
    JSONObject getJSONAssetNamed(String file);
}
