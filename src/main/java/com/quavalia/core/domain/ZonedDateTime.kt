package com.quavalia.core.domain

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

val RCDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

val RCTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

val RCTimeFormatterWithSeconds = DateTimeFormatter.ofPattern("HH:mm:ss")

/**
 * Formatter for ISO date-time with 3 to 9 fractional second digits
 */
private val ISOStringFormatter = DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
    .appendFraction(ChronoField.NANO_OF_SECOND, 3, 9, true)
    .appendPattern("X")
    .toFormatter()

/**
 * Returns a |HH:mm| (or |HH:mm:ss|) string from a ZonedDateTime in local time
 */
fun ZonedDateTime.toTimeOfDayString(showSeconds : Boolean = false): String {
    val localTime = this.withZoneSameInstant(ZoneId.systemDefault())

    return (if (showSeconds) RCTimeFormatterWithSeconds else RCTimeFormatter).format(localTime)
}

/**
 * Converts the string to a ZonedDateTime, assuming the string  is formatted in 24-hour format
 * as |HH:mm|.
 */
fun String.toZonedDateTime(): ZonedDateTime {
    val hour = this.substringBefore(':').toInt()
    val minute = this.substringAfter(':').toInt()

    // Seconds and nanoseconds are kept from now, and the date is today in the system zone; "9:05"
    // gives today 09:05. Input without ':' passes the whole string as both hour and minute.
    // Non-numeric parts throw NumberFormatException, and out-of-range values throw
    // DateTimeException.
    return ZonedDateTime.now()
        .withHour(hour)
        .withMinute(minute)
}

/**
 * Returns the datetime as a string, suitable for display.
 */
fun ZonedDateTime.toDateTimeString(showSeconds : Boolean = false): String {
    return  RCDateFormatter.format(this.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate()) + " " +
            this.toTimeOfDayString(showSeconds)
}

/**
 * Returns the date-time for display in the app, in the format "dd/MM/yyyy HH:mm"
 * If the date is today, only the time part will be given.
 */
fun ZonedDateTime.toRelativeDateTimeString(showSeconds : Boolean = false): String {
    val now = ZonedDateTime.now()
    val localZone = now.zone
    val today = now.toLocalDate()
    val localThis = this.withZoneSameInstant(localZone)

    // Both dates are compared in the system zone, so "today" follows the local calendar, not this
    // value's zone.
    return if (localThis.toLocalDate() == today) {
        localThis.toTimeOfDayString(showSeconds)
    } else {
        localThis.toDateTimeString(showSeconds)
    }
}

/**
 * Returns the ZonedDateTime as an epoch milli timestamp in UTC.
 */
fun ZonedDateTime.toEpochMillisTimestamp(): Long {
    // Epoch millis depend only on the instant, so the zone change does not alter the result.
    // Sub-millisecond nanos are truncated.
    return this.withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()
}

/**
 * Converts the UTC epoch milli timestamp to a ZonedDateTime in local time.
 */
fun Long.toZonedDateTime(): ZonedDateTime {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())
}

/**
 * Returns a ZonedDateTime from the given date and time, interpreting them in the default
 * time zone, and converting to UTC.
 */
fun utcZonedDateTimeFromLocal(localDate: LocalDate, localTime: LocalTime): ZonedDateTime {
    // A local time in a DST gap moves later by the gap length, e.g. 02:30 becomes 03:30. In an
    // overlap the earlier offset is used.
    return LocalDateTime
        .of(localDate, localTime)
        .atZone(ZoneId.systemDefault())
        .withZoneSameInstant(ZoneOffset.UTC)

}

/**
 * Returns a ZonedDateTime at the start of the same day as this ZonedDateTime, in its own time zone.
 */
fun ZonedDateTime.atStartOfDay(): ZonedDateTime {
    return this.withHour(0)
        .withMinute(0)
        .withSecond(0)
        .withNano(0)
}

/**
 * Returns a ZonedDateTime at the end of the same day as this ZonedDateTime, in its own time zone.
 */
fun ZonedDateTime.atEndOfDay(): ZonedDateTime {
    // This is the last nanosecond of the day, so it can serve as an inclusive upper bound.
    return this.withHour(23)
        .withMinute(59)
        .withSecond(59)
        .withNano(999999999)
}

/**
 * Converts the ZonedDateTime to an UTC offset valued ISO date-time string.
 */
fun ZonedDateTime.toISOString(): String {
    // At least three fraction digits are always printed, and zero offset prints as "Z". For
    // example, 12:00:00 UTC gives "...T12:00:00.000Z".
    return this.withZoneSameInstant(ZoneOffset.UTC).format(ISOStringFormatter)
}

/**
 * Converts the ISO date-time string to a ZonedDateTime with the offset given in the string.
 */
fun String.fromISOString(): ZonedDateTime {
    // The fraction is optional here. The result keeps a fixed offset, not a region zone.
    return ZonedDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}
