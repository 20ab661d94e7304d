/*
 * Declares an empty private class with no members, visible only inside this file.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

private class SubmitVideoWatchedEventMethodName
