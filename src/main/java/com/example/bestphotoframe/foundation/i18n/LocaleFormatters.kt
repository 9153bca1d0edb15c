/*
 * Turns byte counts, whole numbers and epoch-millisecond timestamps into display strings using
 * Android and java.text formatters; each function is stateless and independent of the others.
 */
package com.example.bestphotoframe.foundation.i18n

import android.content.Context
import android.text.format.DateFormat
import android.text.format.Formatter
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast

object LocaleFormatters {
    /**
     * Negative byte counts are clamped before formatting, so -5 is shown as zero bytes.
     */
    fun formatFileSize(context: Context, bytes: Long): String =
        Formatter.formatFileSize(context, bytes.coerceAtLeast(0L))

    fun formatInteger(value: Long, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getIntegerInstance(locale).format(value)

    fun formatDate(context: Context, epochMillis: Long): String =
        DateFormat.getMediumDateFormat(context).format(Date(epochMillis))

    /**
     * The time pattern follows the context's user settings, such as the 12- or 24-hour clock.
     */
    fun formatTime(context: Context, epochMillis: Long): String =
        DateFormat.getTimeFormat(context).format(Date(epochMillis))
}
