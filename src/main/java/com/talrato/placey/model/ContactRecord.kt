/*
 * Reads the device contacts and builds a map from display name to one normalized "+countrycode"
 * phone number. The dialling code for numbers without a plus comes from the country code entry
 * matching the default locale's country. emailByName is not filled by collectContacts.
 */
package com.talrato.placey.model

import android.content.Context
import android.provider.ContactsContract
import com.talrato.app.log.Logger
import com.talrato.placey.util.CountryCodeUtil
import java.util.Locale

class ContactRecord() {

  /**
   * The map is keyed by display name. A later number for the same name, from the same contact or
   * another one with that name, replaces the earlier number.
   */
  val phoneByName: MutableMap<String, String> = HashMap()
  val emailByName: MutableMap<String, String> = HashMap()

  override fun toString(): String {
    return "{ phones=$phoneByName, emails=$emailByName }"
  }

  companion object {
    internal val TAG = ContactRecord::class.java.simpleName

    /**
     * The method adds a missing "+" and drops one leading zero from the number. For example, with
     * code "49" and number "0301234", the result is "+49301234".
     */
    private fun combinePhoneNumber(countryCode: String, phoneNumber: String): String {
      var newCode = countryCode
      var newNumber = phoneNumber
      if (!newCode.startsWith("+")) {
        newCode = "+$newCode"
      }
      if (newNumber.startsWith("0")) {
        newNumber = newNumber.substring(1)
      }
      return newCode + newNumber
    }

    /**
     * The first code in list order that prefixes the number wins, so the list order decides
     * between codes that share a start. It returns "" when no code matches.
     */
    private fun findCountryCode(allCodes: MutableList<String>, number: String): String {
      allCodes.forEach {
        if (number.startsWith(it)) {
          return it
        }
      }
      return ""
    }

    fun collectContacts(context: Context): ContactRecord {
      val allCountryCodes = CountryCodeUtil.getCountryCodes(context)
      val locale = Locale.getDefault()
      val usingCountryCode = locale.country
      var usingCountryCodeValue = ""

      val allCountryCodeValues = mutableListOf<String>()
      // If no entry's first component equals the locale country, usingCountryCodeValue stays "".
      // Local numbers then become "+" followed by the number without its leading zero.
      allCountryCodes.forEach {
        allCountryCodeValues.add(it.component3())
        if (usingCountryCode == it.component1()) {
          usingCountryCodeValue = it.component3()
        }
      }
      val result = ContactRecord()
      val cr = context.contentResolver
      val names = cr.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER), null, null, null)
      // When the query returns a null cursor, an empty record is returned.
      if (names != null) {
        try {
        Logger.log("[collectContacts] people.count -> ${names.count}")

        while (names.moveToNext()) {
          val id = names.getString(names.getColumnIndex(ContactsContract.Contacts._ID))
          val name = names.getString(names.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
          val numberPhoneFlag = names.getString(names.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
          if (numberPhoneFlag == "1") {
            val phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=?", arrayOf(id), null)
            try {
            while (phones != null && phones.moveToNext()) {
              val phoneNumber = phones.getString(0)
              // The length check is applied before spaces and hyphens are removed.
              if (phoneNumber.length > 3) {
                val newPhoneNumber = phoneNumber.replace(Regex("[\\s-]+"), "")
                // For example, "+33612" with "33" in the list gives the prefix "33612", the suffix
                // "612" and the result "+33612".
                val combinePhone = if (newPhoneNumber.startsWith("+")) {
                  val prefix = newPhoneNumber.substring(1)
                  val countryCodeValue = findCountryCode(allCountryCodeValues, prefix)
                  // Because findCountryCode matches with startsWith, this index is 0, and it is
                  // also 0 when the code found is "".
                  val countryCodeValueIndex = prefix.indexOf(countryCodeValue)
                  val suffix = prefix.substring(countryCodeValueIndex + countryCodeValue.length)
                  combinePhoneNumber(countryCodeValue, suffix)
                } else {
                  combinePhoneNumber(usingCountryCodeValue, newPhoneNumber)
                }
                Logger.log("[collectContacts] displayName -> $name, phoneNumber -> $combinePhone")
                result.phoneByName.put(name, combinePhone)
              }
            }
            } finally {
              // Each phone cursor is closed in a finally block, so a failure while reading one
              // contact's numbers does not leave that cursor open.
              phones?.close()
            }
          }
        }

        } finally {
          // Close cursor
          names.close()
        }
      }

      return result
    }
  }
}
