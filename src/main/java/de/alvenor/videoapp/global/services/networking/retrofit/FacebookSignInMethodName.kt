package de.alvenor.videoapp.global.services.networking.retrofit

// Empty marker whose enclosing method supplies the method name.
class FacebookSignInMethodName internal constructor()
