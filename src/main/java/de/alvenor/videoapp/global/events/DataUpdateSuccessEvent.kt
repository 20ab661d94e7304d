/*
 * Event holding a single Boolean flag, isMultipleItemsChangeMode, compared by value.
 */
package de.alvenor.videoapp.global.events

data class DataUpdateSuccessEvent(val isMultipleItemsChangeMode: Boolean)
