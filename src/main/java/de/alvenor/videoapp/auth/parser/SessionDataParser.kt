/*
 * Builds a SessionVo from a login or session JSON response by reading the nested "user" object
 * field by field. Most optional string fields fall back to "" and optional flags fall back to
 * false. The gender string is turned into a localised label through Android string resources, and
 * the birthday is reduced to its year. The object is also marked as logged in and online. The
 * GENDER enum holds the gender values used by the server and maps them to Constants.Gender and
 * back.
 */
package de.alvenor.videoapp.auth.parser

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.helper.Constants
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

object SessionDataParser {

    @JvmStatic
    @Throws(JSONException::class)
    fun parse(context: Context, jsonObject: JSONObject): SessionVo {
        val sessionVo = SessionVo()

        // getJSONObject and the plain getString/getBoolean calls below throw JSONException when
        // the key is missing, so "user", id, email, name and can_stream_all_videos are required.
        val userObject = jsonObject.getJSONObject("user")

        sessionVo.userId = userObject.getString("id")
        sessionVo.email = userObject.getString("email")
        sessionVo.name = userObject.getString("name")
        // isNull is true both for a missing key and for a JSON null, so either case yields "".
        sessionVo.firstName = if (userObject.isNull("firstname")) "" else userObject.getString("firstname")
        sessionVo.lastName = if (userObject.isNull("lastname")) "" else userObject.getString("lastname")
        sessionVo.canStreamAllVideos = userObject.getBoolean("can_stream_all_videos")
        sessionVo.passId = if (userObject.isNull("pass_id")) "" else userObject.getString("pass_id")
        sessionVo.passName = if (userObject.isNull("pass_name")) "" else userObject.getString("pass_name")
        // A missing or null channel reaches byValue as "", so byValue decides what an empty value
        // maps to.
        sessionVo.passPaymentChannel = Constants.PassPaymentChannel.byValue(if (userObject.isNull("pass_payment_channel")) "" else userObject.getString("pass_payment_channel"))

        // These values come from the act of parsing, not from the JSON: the user counts as logged
        // in and online as of now.
        sessionVo.isLoggedIn = true
        sessionVo.latestOnlineTime = Date()
        sessionVo.offlineMode = false
        sessionVo.aasm_state = if (userObject.isNull("aasm_state")) "" else userObject.getString("aasm_state")
        sessionVo.locale = if (userObject.isNull("locale")) "" else userObject.getString("locale")
        sessionVo.lastFreeUsageGrantsLength = 0
        // The count stays 0 unless the key is present and not null.
        if (userObject.has("last_free_usage_grants_length") && !userObject.isNull("last_free_usage_grants_length")) {
            sessionVo.lastFreeUsageGrantsLength = userObject.getInt("last_free_usage_grants_length")
        }
        sessionVo.onboardingState = if (userObject.isNull("onboarding_state")) "" else userObject.getString("onboarding_state")

        sessionVo.newRegisteredUser = if (userObject.isNull("new_registered_user")) false else userObject.getBoolean("new_registered_user")

        sessionVo.gender = ""
        if (userObject.has("gender") && !userObject.isNull("gender")) {
            // get returns the raw JSON value, so only a string equal to an enum value matches. Any
            // other value leaves gender as "".
            if (userObject.get("gender") == GENDER.MALE.value) {
                sessionVo.gender = context.getString(R.string.settings_section_my_profile_data_gender_male)
            } else if (userObject.get("gender") == GENDER.FEMALE.value) {
                sessionVo.gender = context.getString(R.string.settings_section_my_profile_data_gender_female)
            } else if (userObject.get("gender") == GENDER.NEUTRAL.value) {
                sessionVo.gender = context.getString(R.string.settings_section_my_profile_data_gender_neutral)
            }
        }

        sessionVo.yearOfBirth = ""
        if (userObject.has("birthday") && !userObject.isNull("birthday")) {
            // The pattern reads year-month-day, and the Calendar then yields just the year as
            // text. A parse failure leaves yearOfBirth as "".
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            try {
                val dt = simpleDateFormat.parse(userObject["birthday"] as String)
                val c = Calendar.getInstance()
                c.time = dt

                sessionVo.yearOfBirth = c.get(Calendar.YEAR).toString()
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        // getBoolean throws when the key is missing or is not a boolean-like value, and the catch
        // turns that into false.
        sessionVo.cancelledSubscription = try {
            userObject.getBoolean("cancelled")
        } catch (e: Exception) {
            false
        }

        sessionVo.hasPreviousSubscriptions = try {
            userObject.getBoolean("has_previous_subscriptions")
        } catch (e: Exception) {
            false
        }

        // Besides JSON null, the literal text "null" is also skipped. On a parse failure
        // passExpiresAt keeps its earlier value.
        if (!userObject.isNull("pass_expires_at") && userObject.getString("pass_expires_at") != "null") {
            try {
                sessionVo.passExpiresAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ").parse(userObject.getString("pass_expires_at"))
                Log.i("SessionParser", "Expires: ${sessionVo.passExpiresAt}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            // The optJSONObject chain gives null when preferences or gdpr is absent. In that case
            // gdpr keeps its default empty map.
            val gdpr = userObject.optJSONObject("preferences")?.optJSONObject("gdpr")

            if (gdpr != null) {
                // Gson reads each gdpr entry as a String key with a Boolean value. Any failure is
                // caught, and the default map stays.
                val gdprMap = Gson().fromJson<Map<String, Boolean>>(
                        gdpr.toString(),
                        object : TypeToken<HashMap<String, Boolean>>() {}.type)

                sessionVo.gdpr = gdprMap.toMutableMap()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return sessionVo
    }


    enum class GENDER(val value: String) {
        FEMALE("female"),
        MALE("male"),
        NEUTRAL("neutral");

        companion object {
            /**
             * Converts the parser enum to the app-wide Constants.Gender value with the same
             * meaning.
             */
            fun getLocalisedGender(value: GENDER): Constants.Gender = when (value) {
                FEMALE -> Constants.Gender.Female
                MALE -> Constants.Gender.Male
                NEUTRAL -> Constants.Gender.Neutral
            }

            /**
             * Accepts either the server value or the Constants value. Anything unmatched,
             * including unknown text, falls back to FEMALE.
             */
            fun of(value: String): GENDER = when (value) {
                MALE.value, Constants.Gender.Male.value -> MALE
                NEUTRAL.value, Constants.Gender.Neutral.value -> NEUTRAL
                else -> FEMALE
            }
        }
    }
}
