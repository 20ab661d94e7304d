package de.alvenor.videoapp.global.services.networking.retrofit

/* SETTINGS TERMS ENGLISH
* ======================================================================================= */
class RequestSettingsTermsEnMethodName internal constructor()
