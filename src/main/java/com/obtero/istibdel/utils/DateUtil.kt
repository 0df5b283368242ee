/*
 * Each call creates a new formatter that uses the device's default locale and time zone.
 * compareDate compares dd/MM/yyyy strings, so it checks for the same calendar day in that zone.
 */
package com.obtero.istibdel.utils

import java.text.SimpleDateFormat
import java.util.Date

object DateUtil {
    fun getDateFormat(date: Date): String = SimpleDateFormat("dd/MM/yyyy").format(date)

    fun getTimeFormat(date: Date): String = SimpleDateFormat("HH:mm").format(date)

    fun getDateTimeFormat(date: Date): String = SimpleDateFormat("dd/MM/yyyy HH:mm").format(date)

    /**
     * True when both dates fall on the same day.
     */
    fun compareDate(first: Date, second: Date): Boolean = getDateFormat(first) == getDateFormat(second)
}
