/*
 * Builds a localized, pluralized phrase for a free usage period from a unit name and a count. It
 * picks a plural resource by quantity, then formats the count into the chosen text.
 */
package de.alvenor.videoapp.global.helper

import android.content.Context
import de.alvenor.videoapp.R
import java.util.Locale

object StringFormatHelper {

    fun getFreeUsageDurationLengthString(context: Context, usageUnit: String, usageLength: Int): String {
        var localizedTimespan: String
        when {
            // Units are matched as substrings after lowercasing, so "Days" or "per_week" match;
            // any other unit, including an empty one, falls through to the month plural.
            usageUnit.lowercase(Locale.ROOT).contains("day") -> {
                localizedTimespan = context.resources.getQuantityString(R.plurals.onboarding_free_usage_days, usageLength)
                // getQuantityString only chooses the plural form, so the count still has to be
                // formatted into its placeholder.
                localizedTimespan = String.format(localizedTimespan, usageLength)
            }
            usageUnit.lowercase(Locale.ROOT).contains("week") -> {
                localizedTimespan = context.resources.getQuantityString(R.plurals.onboarding_free_usage_weeks, usageLength)
                localizedTimespan = String.format(localizedTimespan, usageLength)
            }
            else -> {
                localizedTimespan = context.resources.getQuantityString(R.plurals.onboarding_free_usage_month, usageLength)
                localizedTimespan = String.format(localizedTimespan, usageLength)
            }
        }
        return localizedTimespan
    }

}
