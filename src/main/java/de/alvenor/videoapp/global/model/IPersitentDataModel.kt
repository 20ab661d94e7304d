package de.alvenor.videoapp.global.model

interface IPersitentDataModel {
    /**
     * Loads persisted application data.
     */
    fun loadPersistentData()

    /**
     * Persists data from models.
     */
    fun persistData()

    /**
     * Returns nothing, so callers cannot wait for or observe completion.
     */
    fun persistDataInBackground()
}
