/*
 * Bundles immutable video tracking values; only videoWorkoutDuration must be non-null, and the ids
 * are strings.
 */
package de.alvenor.videoapp.global.model.vo

data class TrackingValuesVO(@JvmField val videoId: String?,
                            @JvmField val videoVersionId: String?,
                            @JvmField val duration: Int?,
                            @JvmField val videoWorkoutDuration: Int)
