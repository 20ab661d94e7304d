package de.alvenor.videoapp.userLists.data.network

/**
 * Gemeinsame abstrakte Basisklasse der Antwortmodelle für Benutzer Listen.
 */
abstract class BaseUserListsResponse
