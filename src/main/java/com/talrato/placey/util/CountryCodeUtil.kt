package com.talrato.placey.util

import android.content.Context
import com.talrato.placey.model.CountryCode
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale

/** Calling codes of the regions, from libphonenumber's region data. */
object CountryCodeUtil {

    @Volatile
    private var phoneUtil: PhoneNumberUtil? = null

    private fun phoneUtil(context: Context): PhoneNumberUtil =
        phoneUtil ?: PhoneNumberUtil.createInstance(context.applicationContext).also { phoneUtil = it }

    /** The region's calling code, digits only ("TW" -> "886"); "" when unknown. */
    @JvmStatic
    fun getPhoneCode(context: Context, countryIso: String): String {
        val code = phoneUtil(context).getCountryCodeForRegion(countryIso.uppercase(Locale.ROOT))
        return if (code == 0) "" else code.toString()
    }

    /** Every region with its display name and calling code, by region code. */
    @JvmStatic
    fun getCountryCodes(context: Context): List<CountryCode> {
        val util = phoneUtil(context)
        return util.supportedRegions.sorted().map {
            CountryCode(it, Locale("", it).displayCountry, util.getCountryCodeForRegion(it).toString())
        }
    }
}
