/*
 * Interface for any object that can report the PageProperties of its current screen.
 */
package de.alvenor.videoapp.global.navigation

interface IPageProperties {
    val pageProperties: PageProperties?
}
