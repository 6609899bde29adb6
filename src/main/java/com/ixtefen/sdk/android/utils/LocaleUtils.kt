package com.ixtefen.sdk.android.utils

import java.util.Locale

object LocaleUtils {
    @get:JvmName("currentLocale")
    val locale: Locale get() = getLocale()

    fun getLocale(): Locale = Locale.getDefault()

    /** "en_US", or the language alone when there is no country. */
    fun convertToString(locale: Locale): String =
        if (locale.country.isEmpty()) locale.language else "${locale.language}_${locale.country}"

    fun getLocaleStringForServer(): String = convertToString(getLocale())
}
