/*
 * Carries the profile's personal fields, which Gson maps from the API's JSON keys, so firstName
 * comes from "name" and lastName from "surname". Every field is nullable and defaults to null, and
 * Serializable lets the object pass through Java serialization.
 */
package de.alvenor.videoapp.myprofile.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PersonalDataVO (
        @Expose @SerializedName("name")                  var firstName: String? = null,
        @Expose @SerializedName("surname")               var lastName: String? = null,
        @Expose @SerializedName("profile_photo")         var profilePhoto: String? = null,
        @Expose @SerializedName("email")                 var email: String? = null,
        @Expose @SerializedName("gender")                var gender: String? = null,
        @Expose @SerializedName("date_of_birth")         var dateOfBirth: String? = null
) : Serializable
