package de.alvenor.videoapp.global.services.i18n

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody

import java.util.Locale

object MetadataHelper {
    private const val TAG = "MetadataHelper"
    
    /**
     * Gets region information for server communication.
     * Returns both the detected country (ISO 3166-1 alpha-2) and storefront (ISO 3166-1 alpha-3).
     * Uses TelephonyManager for the detection.
     */
    fun getRegionInformation(context: Context): RetrofitApiRequestBody.SignUp.RegionInformation {
        // A whitespace-only code becomes "", which then yields an empty storefront.
        val detectedRegionCountry = getDeviceCountry(context).ifBlank { "" }
        val storefront = iso2ToIso3(detectedRegionCountry)
        
        Log.d(TAG, "getRegionInformation: region=$detectedRegionCountry, storefront=$storefront")
        return RetrofitApiRequestBody.SignUp.RegionInformation(detectedRegionCountry, storefront)
    }
    
    /**
     * Gets the device country using TelephonyManager.
     * Priority order:
     * 1. TelephonyManager.getSimCountryIso() - SIM card country
     * 2. TelephonyManager.getNetworkCountryIso() - Network country (fallback)
     * 3. The context's configuration locale country as final fallback
     * Returns ISO 3166-1 alpha-2 country code in uppercase (e.g., "DE", "US"), or an empty string.
     */
    private fun getDeviceCountry(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        
        // Try TelephonyManager sources first
        val countryIso = telephonyManager?.simCountryIso?.takeIf { it.isNotBlank() } ?: telephonyManager?.networkCountryIso
        
        val result = if (countryIso.isNullOrBlank()) {
            // Fall back to the context's locale if TelephonyManager is unavailable or returns empty
            val systemLocale = InternationalizationManager.getLocaleFromContext(context)
            val localeCountry = systemLocale.country
            
            if (localeCountry.isNullOrBlank()) {
                Log.w(TAG, "Unable to determine country from TelephonyManager and Locale.getDefault()")
                // This returns before uppercasing, since the empty string needs none.
                return ""
            }
            
            Log.d(TAG, "Country determined from Locale.getDefault(): $localeCountry")
            localeCountry
        } else {
            Log.d(TAG, "Country determined from TelephonyManager: $countryIso")
            countryIso
        }
        
        // Locale.US keeps the casing independent of the device language. For example, "de" becomes
        // "DE" even under a Turkish default locale.
        return result.uppercase(Locale.US)
    }
    
    /**
     * Converts ISO 3166-1 alpha-2 country code to ISO 3166-1 alpha-3
     * using java.util.Locale's ISO 3166-1 data.
     * 
     * @param countryIso2 ISO 3166-1 alpha-2 country code (e.g., "DE", "US")
     * @return ISO 3166-1 alpha-3 country code (e.g., "DEU", "USA"), or empty string if conversion fails
     */
    private fun iso2ToIso3(countryIso2: String): String {
        return try {
            // Use java.util.Locale's ISO 3166-1 data
            val locale = Locale("", countryIso2)
            val iso3Code = locale.getISO3Country()
            
            Log.d(TAG, "iso2ToIso3: Successfully converted $countryIso2 to ISO 3166-1 alpha-3: $iso3Code")
            iso3Code
        } catch (e: Exception) {
            Log.e(TAG, "iso2ToIso3: Failed to convert $countryIso2 to ISO 3166-1 alpha-3", e)
            ""
        }
    }
}
