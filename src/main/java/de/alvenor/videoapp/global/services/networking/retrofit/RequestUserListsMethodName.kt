/*
 * Declares an empty class with no properties, methods or constructor parameters.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class RequestUserListsMethodName
