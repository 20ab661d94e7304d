/*
 * Immutable holder that passes an email id and password together.
 */
package de.alvenor.videoapp.global.events.navigation

class AuthCredentialSelectedEvent(val emailId: String, val password: String)
