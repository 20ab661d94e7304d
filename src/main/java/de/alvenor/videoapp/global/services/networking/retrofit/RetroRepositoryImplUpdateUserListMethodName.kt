package de.alvenor.videoapp.global.services.networking.retrofit

// Name of the repository call, passed to the error handlers
internal val RetroRepositoryImpl.updateUserListMethodName: String get() = "updateUserList"
