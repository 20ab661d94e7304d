/*
 * Empty class whose internal constructor allows creation only within this module.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class ImprintMethodName internal constructor()
