/*
 * An empty marker class with no fields; only its type carries meaning.
 */
package de.alvenor.videoapp.global.searchFilters.events

class OnFilterUpdateSubmittedEvent()
