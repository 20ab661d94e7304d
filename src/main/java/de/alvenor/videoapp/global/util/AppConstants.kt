package de.alvenor.videoapp.global.util

object AppConstants {

    /**
     * Keys under which the usage grant length and unit are stored; DefaultValues holds their
     * fallbacks.
     */
    object PersistenceKeys {
        const val USAGE_LENGTH = "usage_grant_length"
        const val USAGE_UNIT = "usage_grant_unit"
    }

    object DefaultValues {
        /**
         * The default length for a usage grant.
         */
        const val USAGE_LENGTH = 7 // days

        /**
         * The default unit string for a usage grant.
         */
        const val USAGE_UNIT = "days"

        const val MAX_USER_AGE_YEARS = 110
    }
}
