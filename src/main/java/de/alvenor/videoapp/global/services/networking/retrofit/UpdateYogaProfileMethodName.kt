/*
 * Declares an empty class with no members or constructor parameters.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class UpdateYogaProfileMethodName
