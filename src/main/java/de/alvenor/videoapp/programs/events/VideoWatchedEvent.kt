/*
 * Declares an empty class with no fields, constructor arguments or behavior.
 */
package de.alvenor.videoapp.programs.events

class VideoWatchedEvent
