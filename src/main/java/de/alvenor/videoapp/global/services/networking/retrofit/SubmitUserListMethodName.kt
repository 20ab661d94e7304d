/*
 * Declares a private object with no members, scoped to this file.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

private object SubmitUserListMethodName
