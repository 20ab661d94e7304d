package de.alvenor.videoapp.global.services.networking.retrofit

// Empty marker type used to determine the name of the enclosing request method.
class RetroRepositoryImplRequestFindItemInUsersListMethodName
