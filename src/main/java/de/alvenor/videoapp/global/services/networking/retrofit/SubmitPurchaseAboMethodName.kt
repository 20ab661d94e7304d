/*
 * Empty marker class without members that only this module can construct.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class SubmitPurchaseAboMethodName internal constructor()
