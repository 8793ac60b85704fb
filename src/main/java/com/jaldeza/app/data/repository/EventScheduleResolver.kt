/*
 * Resolves event dates, times and details, treating every day boundary as a calendar day in
 * Managua. extractDateRange is the core: it scans free text for several Spanish and numeric date
 * spellings and reduces every valid date it finds to an earliest/latest range. formatDisplayDate,
 * resolve and the status logic all build on that range. filterAndSortActiveEvents drives the
 * network path: it fetches the events listing once via parseArchivePage and merges each event with
 * its card by normalised URL key. It falls back to enrichSingleEventFromWeb for the event's own
 * page, then drops finished or past events and sorts the rest by start day. HTML is read with
 * regular expressions over class names, so a missing element yields a blank field and the event's
 * existing value is kept.
 */
package com.jaldeza.app.data.repository

import androidx.core.text.HtmlCompat
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.remote.dto.EventDto
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request

object EventScheduleResolver {

    /**
     * Every Calendar here is built in this zone, so "today", day midnights and ISO strings are
     * Managua days whatever the device's zone.
     */
    private val managuaTz: TimeZone = TimeZone.getTimeZone("America/Managua")
    /**
     * Used for Calendar instances and for lowercasing month words and page labels before they are
     * looked up.
     */
    private val localeEs = Locale("es", "NI")

    /**
     * A span of whole days found in text, with both ends given as yyyy-MM-dd and as
     * Managua-midnight epoch millis. A single-day event has start equal to end, which
     * formatDisplayDate and the callers use to tell one day from a range.
     */
    data class ParsedDateRange(
        val startDateIso: String,
        val endDateIso: String,
        val startMillis: Long,
        val endMillis: Long
    )

    /**
     * Fields scraped from one card of the events listing, keyed by urlKey so they can be joined to
     * an event by its link. A field the card lacks is an empty string, and the caller then keeps
     * the event's own value.
     */
    internal data class ArchiveEventPatch(
        val urlKey: String,
        val title: String,
        val dateText: String,
        val timeText: String,
        val venue: String,
        val city: String,
        val price: String,
        val flyerUrl: String,
        val statusText: String
    )

    /**
     * Maps full and abbreviated Spanish month words, including the setiembre and sept spellings,
     * to zero-based Calendar months. Keys are lowercase, so callers lowercase first and skip any
     * word not found here.
     */
    private val spanishMonths = mapOf(
        "enero" to Calendar.JANUARY,
        "ene" to Calendar.JANUARY,
        "febrero" to Calendar.FEBRUARY,
        "feb" to Calendar.FEBRUARY,
        "marzo" to Calendar.MARCH,
        "mar" to Calendar.MARCH,
        "abril" to Calendar.APRIL,
        "abr" to Calendar.APRIL,
        "mayo" to Calendar.MAY,
        "may" to Calendar.MAY,
        "junio" to Calendar.JUNE,
        "jun" to Calendar.JUNE,
        "julio" to Calendar.JULY,
        "jul" to Calendar.JULY,
        "agosto" to Calendar.AUGUST,
        "ago" to Calendar.AUGUST,
        "septiembre" to Calendar.SEPTEMBER,
        "setiembre" to Calendar.SEPTEMBER,
        "sep" to Calendar.SEPTEMBER,
        "sept" to Calendar.SEPTEMBER,
        "octubre" to Calendar.OCTOBER,
        "oct" to Calendar.OCTOBER,
        "noviembre" to Calendar.NOVEMBER,
        "nov" to Calendar.NOVEMBER,
        "diciembre" to Calendar.DECEMBER,
        "dic" to Calendar.DECEMBER
    )

    /**
     * Indexed by the zero-based Calendar.MONTH value, so index 2 gives "marzo".
     */
    private val monthDisplayNames = arrayOf(
        "enero", "febrero", "marzo", "abril", "mayo", "junio",
        "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"
    )

    /** Medianoche del día calendario actual en Managua (inicio de "hoy" para filtrar eventos). */
    fun todayStartMillisInManagua(): Long {
        // getInstance starts at the current instant, so only the time-of-day fields need zeroing.
        val cal = Calendar.getInstance(managuaTz, localeEs)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Returns Managua midnight for the given day, or null when a part is out of range or the day
     * does not exist; years outside 2020..2100 are rejected before any Calendar work.
     */
    private fun toManaguaDayMillis(year: Int, monthZeroBased: Int, day: Int): Long? {
        if (year !in 2020..2100 || monthZeroBased !in 0..11 || day !in 1..31) return null
        return runCatching {
            val cal = Calendar.getInstance(managuaTz, localeEs)
            // Non-lenient mode makes impossible days fail instead of rolling over: 30 February
            // would otherwise become early March, but here timeInMillis throws and runCatching
            // turns that into null.
            cal.isLenient = false
            cal.set(year, monthZeroBased, day, 0, 0, 0)
            cal.set(Calendar.MILLISECOND, 0)
            cal.timeInMillis
        }.getOrNull()
    }

    /**
     * Formats the Managua calendar day of millis as zero-padded yyyy-MM-dd, e.g. 7 March 2025
     * gives "2025-03-07"; Locale.US keeps the digits ASCII.
     */
    private fun millisToIso(millis: Long): String {
        val cal = Calendar.getInstance(managuaTz, localeEs)
        cal.timeInMillis = millis
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d)
    }

    /**
     * Renders a Spanish display date from any text extractDateRange understands, returning the
     * trimmed input when no date is found. For example, 5 to 7 March 2025 gives "5 al 7 de marzo,
     * 2025", 30 May to 2 June 2025 gives "30 de mayo – 2 de junio, 2025", and a single day gives
     * "7 de marzo, 2025".
     */
    fun formatDisplayDate(rawDate: String): String {
        val parsed = extractDateRange(rawDate) ?: return rawDate.trim()
        val startCal = Calendar.getInstance(managuaTz, localeEs).apply { timeInMillis = parsed.startMillis }
        val startDay = startCal.get(Calendar.DAY_OF_MONTH)
        val startMonth = monthDisplayNames.getOrElse(startCal.get(Calendar.MONTH)) { "" }
        val startYear = startCal.get(Calendar.YEAR)

        if (parsed.endMillis == parsed.startMillis) {
            return "$startDay de $startMonth, $startYear"
        }

        val endCal = Calendar.getInstance(managuaTz, localeEs).apply { timeInMillis = parsed.endMillis }
        val endDay = endCal.get(Calendar.DAY_OF_MONTH)
        val endMonth = monthDisplayNames.getOrElse(endCal.get(Calendar.MONTH)) { "" }
        val endYear = endCal.get(Calendar.YEAR)

        // Only the end year is printed in either range form, so a range crossing a year end shows
        // just the later year.
        return if (startYear == endYear && startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)) {
            "$startDay al $endDay de $endMonth, $endYear"
        } else {
            "$startDay de $startMonth – $endDay de $endMonth, $endYear"
        }
    }

    data class DaySchedule(val startTime: String)

    /**
     * Start time of [day], from the event's time field as 24-hour "HH:mm" ("" when it names no
     * time). When the time field holds one time per day of the event's date range ("7:00 pm /
     * 8:30 pm" for two days), the day's own entry is taken; otherwise the first time.
     */
    fun resolve(event: EventDto, day: LocalDate): DaySchedule {
        /**
         * Each match is an h:mm time with an optional a/p marker written as am, pm, a.m. or p.m.;
         * group 3 is empty when no marker is present.
         */
        val times = Regex("""(\d{1,2}):(\d{2})\s*(?:([ap])\.?\s*m\.?)?""", RegexOption.IGNORE_CASE)
            .findAll(event.time)
            .map { m ->
                val (h, min, amPm) = m.destructured
                // A 12-hour time becomes a 24-hour one: "8:30 pm" gives 20, "12:15 pm" gives 12
                // and "12:15 am" gives 0. Without a marker the hour is kept as written.
                val hour = when {
                    amPm.isEmpty() -> h.toInt()
                    amPm.equals("p", ignoreCase = true) -> h.toInt() % 12 + 12
                    else -> h.toInt() % 12
                }
                String.format(Locale.US, "%02d:%s", hour, min)
            }
            .toList()
        if (times.isEmpty()) return DaySchedule("")
        /**
         * Without a parsable event date there is no day to index by, so the first time is used.
         */
        val range = extractDateRange(event.date) ?: return DaySchedule(times.first())
        val start = LocalDate.parse(range.startDateIso)
        /**
         * Inclusive day count: 5 to 7 March is 3 days.
         */
        val days = ChronoUnit.DAYS.between(start, LocalDate.parse(range.endDateIso)) + 1
        /**
         * Per-day times apply only when there is exactly one time per day, so "7:00 pm / 8:30 pm"
         * on a three-day range falls back to the first time.
         */
        if (times.size.toLong() != days) return DaySchedule(times.first())
        /**
         * Days before the start clamp to the first entry and days after the end clamp to the last.
         * For a 5–6 March range with "7:00 pm / 8:30 pm", 6 March gives index 1 and "20:30".
         */
        val index = ChronoUnit.DAYS.between(start, day).coerceIn(0, days - 1).toInt()
        return DaySchedule(times[index])
    }

    /**
     * Collects every valid date in the non-blank sources and returns the earliest and latest as a
     * range, or null when none is found. Joining with " | " keeps any pattern from spanning two
     * sources, since none of them accepts a pipe. Overlapping patterns may find the same day
     * twice, and distinct removes those duplicates.
     */
    fun extractDateRange(vararg sources: String): ParsedDateRange? {
        val found = mutableListOf<Long>()
        val combined = sources.filterNot { it.isBlank() }.joinToString(" | ")
        if (combined.isBlank()) return null

        // Matches year-month-day; the lookahead lets a trailing time such as "T20:00" follow, as
        // in schema startDate values, while rejecting a longer digit run.
        val isoMatcher = Pattern.compile("""\b(20\d{2})-(\d{1,2})-(\d{1,2})(?!\d)""").matcher(combined)
        while (isoMatcher.find()) {
            val y = isoMatcher.group(1)?.toIntOrNull() ?: continue
            val m = (isoMatcher.group(2)?.toIntOrNull() ?: continue) - 1
            val d = isoMatcher.group(3)?.toIntOrNull() ?: continue
            toManaguaDayMillis(y, m, d)?.let { found.add(it) }
        }

        // Matches day lists before a month and year, such as "5, 6 y 7 de marzo de 2025" or "5 al
        // 7 de marzo, 2025". At least one separator is required, and only the listed days become
        // dates, so "5 al 7" yields 5 and 7, which still spans the same range.
        val multiDayMonth = Pattern.compile(
            """\b((?:\d{1,2}\s*(?:,|y|al|-)\s*)+\d{1,2})\s+(?:de\s+)?([a-záéíóú]+)\s*(?:de\s+|del\s+|,\s*)?(20\d{2})\b""",
            Pattern.CASE_INSENSITIVE
        ).matcher(combined)
        while (multiDayMonth.find()) {
            val daysPart = multiDayMonth.group(1).orEmpty()
            val monthWord = multiDayMonth.group(2).orEmpty().lowercase(localeEs)
            val year = multiDayMonth.group(3)?.toIntOrNull() ?: continue
            val month = spanishMonths[monthWord] ?: continue
            val dayMatcher = Pattern.compile("""\d{1,2}""").matcher(daysPart)
            while (dayMatcher.find()) {
                val d = dayMatcher.group().toIntOrNull() ?: continue
                toManaguaDayMillis(year, month, d)?.let { found.add(it) }
            }
        }

        // Matches month-first forms such as "marzo 7, 2025" or "marzo 5 y 6 de 2025", which is the
        // shape of the listing's fallback date line.
        val monthFirst = Pattern.compile(
            """\b([a-záéíóú]+)\s+((?:\d{1,2}\s*(?:,|y|al|-)\s*)*\d{1,2})\s*,?\s*(?:de\s+)?(20\d{2})\b""",
            Pattern.CASE_INSENSITIVE
        ).matcher(combined)
        while (monthFirst.find()) {
            val monthWord = monthFirst.group(1).orEmpty().lowercase(localeEs)
            val daysPart = monthFirst.group(2).orEmpty()
            val year = monthFirst.group(3)?.toIntOrNull() ?: continue
            val month = spanishMonths[monthWord] ?: continue
            val dayMatcher = Pattern.compile("""\d{1,2}""").matcher(daysPart)
            while (dayMatcher.find()) {
                val d = dayMatcher.group().toIntOrNull() ?: continue
                toManaguaDayMillis(year, month, d)?.let { found.add(it) }
            }
        }

        // Matches a single day before the month, e.g. "7 de marzo de 2025". It also re-finds the
        // last day of lists handled above, and those duplicates are removed before sorting.
        val dayFirst = Pattern.compile(
            """\b(\d{1,2})\s+(?:de\s+)?([a-záéíóú]+)\s*(?:de\s+|del\s+|,\s*)?(20\d{2})\b""",
            Pattern.CASE_INSENSITIVE
        ).matcher(combined)
        while (dayFirst.find()) {
            val d = dayFirst.group(1)?.toIntOrNull() ?: continue
            val monthWord = dayFirst.group(2).orEmpty().lowercase(localeEs)
            val year = dayFirst.group(3)?.toIntOrNull() ?: continue
            val month = spanishMonths[monthWord] ?: continue
            toManaguaDayMillis(year, month, d)?.let { found.add(it) }
        }

        // Numeric dates are read day first: "07/03/2025" is 7 March, not 3 July.
        val slashMatcher = Pattern.compile("""\b(\d{1,2})/(\d{1,2})/(20\d{2})\b""").matcher(combined)
        while (slashMatcher.find()) {
            val d = slashMatcher.group(1)?.toIntOrNull() ?: continue
            val m = (slashMatcher.group(2)?.toIntOrNull() ?: continue) - 1
            val y = slashMatcher.group(3)?.toIntOrNull() ?: continue
            toManaguaDayMillis(y, m, d)?.let { found.add(it) }
        }

        if (found.isEmpty()) return null
        // Sorting epoch millis orders the days, so the first and last are the range ends wherever
        // they appeared in the text.
        val sorted = found.distinct().sorted()
        val first = sorted.first()
        val last = sorted.last()
        return ParsedDateRange(
            startDateIso = millisToIso(first),
            endDateIso = millisToIso(last),
            startMillis = first,
            endMillis = last
        )
    }

    internal fun normalizeUrlKey(url: String): String =
        url.trim()
            .replace("http://", "https://")
            .replace("https://www.", "https://")
            .trimEnd('/')
            .lowercase(Locale.US)

    /**
     * Tags become spaces rather than being deleted, so adjacent cells don't run together.
     * HtmlCompat then decodes entities, and whitespace runs collapse to single spaces.
     */
    private fun unescapeHtml(raw: String): String {
        return HtmlCompat.fromHtml(raw.replace(Regex("<[^>]+>"), " "), HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString()
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Makes a blocking GET through the shared public client and returns the body only for a 2xx
     * response. It returns null for a blank URL, an error status or any thrown exception, and
     * callers then keep what they already have. It must run off the main thread.
     */
    private fun fetchHtml(url: String): String? {
        if (url.isBlank()) return null
        return runCatching {
            val req = Request.Builder().url(url).get().build()
            NetworkModule.publicHttpClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            }
        }.getOrNull()
    }

    /**
     * Picks the best absolute image URL from one img tag, or "" if there is none. srcset entries
     * are split on commas and read as "url width". Only http URLs count, a missing or non-numeric
     * width counts as 0, and the widest wins, so entries at 300w and 1024w yield the 1024w one.
     */
    private fun extractHighestSrcFromTag(imgTag: String): String {
        val srcsetMatcher = Pattern.compile(
            """(?:data-srcset|srcset)=["']([^"']+)["']""",
            Pattern.CASE_INSENSITIVE
        ).matcher(imgTag)
        if (srcsetMatcher.find()) {
            val candidates = srcsetMatcher.group(1).orEmpty()
                .split(",")
                .mapNotNull { entry ->
                    val parts = entry.trim().split(Regex("\\s+"))
                    val u = parts.firstOrNull()?.trim().orEmpty()
                    if (!u.startsWith("http")) return@mapNotNull null
                    val w = parts.getOrNull(1)?.removeSuffix("w")?.toIntOrNull() ?: 0
                    w to u
                }
            candidates.maxByOrNull { it.first }?.second?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // Without a usable srcset, lazy-loading attributes are tried before plain src, and the
        // first absolute URL wins.
        for (attr in listOf("data-src", "data-lazy-src", "data-large_image", "src")) {
            val m = Pattern.compile("""$attr=["']([^"']+)["']""", Pattern.CASE_INSENSITIVE).matcher(imgTag)
            if (m.find()) {
                val u = m.group(1).orEmpty().trim()
                if (u.startsWith("http")) return u
            }
        }
        return ""
    }

    /**
     * Fetches the events listing once and returns one patch per event card, keyed by normalised
     * link and kept in page order. A failed fetch gives an empty map, and every event then goes
     * through its own page.
     */
    internal fun parseArchivePage(): Map<String, ArchiveEventPatch> {
        val html = fetchHtml(NetworkModule.siteUrl("https://sala-conciertos.example/eventos/")) ?: return emptyMap()
        val result = linkedMapOf<String, ArchiveEventPatch>()
        val articleRegex = Regex(
            "<article\\b[^>]*class=[\"'][^\"']*wem-card[^\"']*[\"'][^>]*>.*?</article>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        for (match in articleRegex.findAll(html)) {
            val block = match.value
            val href = Regex(
                """href=["'](https?://[^"']+/eventos/[^"']+)["']""",
                RegexOption.IGNORE_CASE
            ).find(block)?.groupValues?.getOrNull(1).orEmpty()
            // A card without a link under /eventos/ cannot be joined to an event, so it is
            // skipped.
            if (href.isBlank()) continue

            val imgTag = Regex("<img\\b[^>]+>", RegexOption.IGNORE_CASE).find(block)?.value.orEmpty()
            val flyer = extractHighestSrcFromTag(imgTag)

            val title = Regex("<h[23][^>]*>(.*?)</h[23]>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(block)?.groupValues?.getOrNull(1)?.let { unescapeHtml(it) }.orEmpty()

            val status = Regex(
                "<span\\b[^>]*wem-status[^>]*>(.*?)</span>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).find(block)?.groupValues?.getOrNull(1)?.let { unescapeHtml(it) }.orEmpty()

            var dateLine = Regex(
                "<p\\b[^>]*wem-card__date[^>]*>(.*?)</p>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).find(block)?.groupValues?.getOrNull(1)?.let { unescapeHtml(it) }.orEmpty()
            // When the card has no dedicated date paragraph, the whole card text is searched for a
            // month-first line such as "marzo 7, 2025 · 8:00 pm".
            if (dateLine.isBlank()) {
                val fullText = unescapeHtml(block)
                dateLine = Regex(
                    """([a-záéíóú]+\s+\d{1,2},\s+20\d{2}(?:\s*·\s*\d{1,2}:\d{2}\s*(?:am|pm))?)""",
                    RegexOption.IGNORE_CASE
                ).find(fullText)?.groupValues?.getOrNull(1).orEmpty()
            }
            // Only a time with am/pm is taken; a bare "20:00" leaves timeText blank, and the event
            // keeps its own time.
            val timePart = Regex("(\\d{1,2}:\\d{2}\\s*(?:am|pm))", RegexOption.IGNORE_CASE)
                .find(dateLine)?.groupValues?.getOrNull(1).orEmpty()

            val metaBlock = Regex(
                "<ul\\b[^>]*wem-card__meta[^>]*>(.*?)</ul>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).find(block)?.groupValues?.getOrNull(1).orEmpty()
            val metaItems = Regex(
                "<li[^>]*>.*?<span[^>]*>(.*?)</span>.*?</li>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).findAll(metaBlock).map { unescapeHtml(it.groupValues[1]) }.filter { it.isNotBlank() }.toList()
            // Items are read by position: the first non-blank item is the venue and the second is
            // the city, so a card with only one item gets a blank city.
            val venue = metaItems.getOrNull(0).orEmpty()
            val city = metaItems.getOrNull(1).orEmpty()

            val price = Regex(
                "<span\\b[^>]*wem-price[^>]*>.*?<strong[^>]*>(.*?)</strong>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).find(block)?.groupValues?.getOrNull(1)?.let { unescapeHtml(it) }.orEmpty()

            val key = normalizeUrlKey(href)
            // A later card with the same key replaces the earlier one.
            result[key] = ArchiveEventPatch(
                urlKey = key,
                title = title,
                dateText = dateLine,
                timeText = timePart,
                venue = venue,
                city = city,
                price = price,
                flyerUrl = flyer,
                statusText = status
            )
        }
        return result
    }

    /**
     * Fetches the event's own page and overlays the details found there, returning the event
     * unchanged if the fetch fails. Page values win for date, time, venue, city, price, map link
     * and flyer, while excerpt, content and bands are filled only when the event has none. The
     * call blocks.
     */
    fun enrichSingleEventFromWeb(event: EventDto): EventDto {
        val html = fetchHtml(event.url) ?: return event
        // Narrows to the single-event article when one is present, otherwise the whole page is
        // used.
        val wemBlock = Regex(
            "<article\\b[^>]*class=[\"'][^\"']*wem-single[^\"']*[\"'][^>]*>.*?</article>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).find(html)?.value ?: html

        val infoMap = linkedMapOf<String, String>()
        val dtDdRegex = Regex(
            "<dt[^>]*>(.*?)</dt>\\s*<dd[^>]*>(.*?)</dd>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        // Definition-list labels are lowercased into keys that are read below, such as "fecha",
        // "inicio", "lugar", "ciudad", "entradas" and "estado"; a repeated label keeps its last
        // value.
        dtDdRegex.findAll(wemBlock).forEach { m ->
            val k = unescapeHtml(m.groupValues[1]).lowercase(localeEs)
            val v = unescapeHtml(m.groupValues[2])
            if (k.isNotBlank() && v.isNotBlank()) infoMap[k] = v
        }

        val heroLine = Regex(
            "<p\\b[^>]*wem-hero__line[^>]*>(.*?)</p>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).find(wemBlock)?.groupValues?.getOrNull(1)?.let { unescapeHtml(it) }.orEmpty()
        val wemStatus = Regex(
            "<span\\b[^>]*wem-status[^>]*>(.*?)</span>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).find(wemBlock)?.groupValues?.getOrNull(1)?.let { unescapeHtml(it) }.orEmpty()

        // Structured-data fields are read from the whole page, not the narrowed block, and the
        // first match wins.
        val schemaStartDate = Regex("\"startDate\"\\s*:\\s*\"([^\"]+)\"").find(html)?.groupValues?.getOrNull(1).orEmpty()
        val schemaEndDate = Regex("\"endDate\"\\s*:\\s*\"([^\"]+)\"").find(html)?.groupValues?.getOrNull(1).orEmpty()
        val schemaVenue = Regex("\"@type\"\\s*:\\s*\"Place\"[^}]*\"name\"\\s*:\\s*\"([^\"]+)\"")
            .find(html)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()
        val schemaDesc = Regex("\"@type\"\\s*:\\s*\"Event\"[^}]*\"description\"\\s*:\\s*\"([^\"]+)\"")
            .find(html)
            ?.groupValues
            ?.getOrNull(1)
            .orEmpty()

        // Flyer priority is a flyer or hero image in the article, then the og:image meta tag
        // unless its URL contains "logo-catedral", then the event's existing flyer.
        val flyerImg = Regex(
            "<img\\b[^>]*class=[\"'][^\"']*wem-(?:flyer|hero)__img[^\"']*[\"'][^>]*>",
            RegexOption.IGNORE_CASE
        ).findAll(wemBlock)
            .map { extractHighestSrcFromTag(it.value) }
            .firstOrNull { it.isNotBlank() }
            ?: Regex(
                "<meta\\b[^>]*property=[\"']og:image[\"'][^>]*content=[\"']([^\"']+)[\"']",
                RegexOption.IGNORE_CASE
            ).find(html)?.groupValues?.getOrNull(1)?.takeUnless { it.contains("logo-catedral", ignoreCase = true) }
            ?: event.flyer

        val mapLink = Regex(
            "<a\\b[^>]*href=[\"'](https?://maps[^\"']+)[\"']",
            RegexOption.IGNORE_CASE
        ).find(wemBlock)?.groupValues?.getOrNull(1).orEmpty()

        val bands = Regex(
            "wem-band__name[^>]*>(.*?)</",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).findAll(wemBlock)
            .map { unescapeHtml(it.groupValues[1]) }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()

        val descBody = Regex(
            "<div\\b[^>]*class=[\"'][^\"']*wem-(?:desc|content|body)[^\"']*[\"'][^>]*>(.*?)</div>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        ).find(wemBlock)?.groupValues?.getOrNull(1).orEmpty()

        // All candidates, including the event's existing date, feed one range, so the result spans
        // from the earliest to the latest date found in any of them.
        val dateCandidates = listOfNotNull(
            infoMap["fecha"],
            schemaStartDate.takeIf { it.isNotBlank() },
            schemaEndDate.takeIf { it.isNotBlank() },
            heroLine.takeIf { it.isNotBlank() },
            event.date
        )
        val parsedRange = extractDateRange(*dateCandidates.toTypedArray())
        val statusRaw = wemStatus.ifBlank { infoMap["estado"].orEmpty() }
        val statusNormalized = statusRaw.lowercase(localeEs)
        val today = todayStartMillisInManagua()
        // An explicit finalizado or cancelado label wins. Otherwise a parsed range decides by its
        // last day, so an event ending today is still upcoming. The previous status is kept only
        // when no date is found at all.
        val isPastOrClosed = when {
            statusNormalized.contains("finalizado") || statusNormalized.contains("cancelado") -> true
            parsedRange != null -> parsedRange.endMillis < today
            else -> event.status.equals("finished", ignoreCase = true)
        }

        val resolvedDate = parsedRange?.startDateIso
            ?: infoMap["fecha"]?.takeIf { it.isNotBlank() }
            ?: event.date

        // A multi-day range is stored as "2025-03-05 a 2025-03-07", which extractDateRange reads
        // back as the same two dates.
        val dateValue = if (parsedRange != null && parsedRange.endDateIso != parsedRange.startDateIso) {
            "${parsedRange.startDateIso} a ${parsedRange.endDateIso}"
        } else {
            resolvedDate
        }

        return event.copy(
            date = dateValue,
            time = infoMap["inicio"]?.takeIf { it.isNotBlank() }
                ?: Regex("(\\d{1,2}:\\d{2}\\s*(?:am|pm))", RegexOption.IGNORE_CASE)
                    .find(heroLine)
                    ?.groupValues
                    ?.getOrNull(1)
                ?: event.time,
            venue = infoMap["lugar"]?.takeIf { it.isNotBlank() }
                ?: schemaVenue.takeIf { it.isNotBlank() }
                ?: event.venue,
            city = infoMap["ciudad"]?.takeIf { it.isNotBlank() } ?: event.city,
            price = infoMap["entradas"]?.takeIf { it.isNotBlank() } ?: event.price,
            mapUrl = mapLink.ifBlank { event.mapUrl },
            flyer = flyerImg.ifBlank { event.flyer },
            status = if (isPastOrClosed) "finished" else "upcoming",
            excerpt = event.excerpt.ifBlank { schemaDesc },
            contentHtml = event.contentHtml.ifBlank { descBody },
            bands = if (event.bands.isNotEmpty()) event.bands else bands
        )
    }

    /**
     * Returns the events still to come, enriched and ordered by start day. The work runs on the IO
     * dispatcher because it makes blocking network calls.
     */
    suspend fun filterAndSortActiveEvents(rawEvents: List<EventDto>): List<EventDto> =
        withContext(Dispatchers.IO) {
            if (rawEvents.isEmpty()) return@withContext emptyList()

            // The listing is fetched once and shared by all events, and today is fixed once so
            // that every event is judged against the same midnight.
            val archiveMap = parseArchivePage()
            val today = todayStartMillisInManagua()

            // One coroutine per event does the enrichment in parallel, and awaitAll keeps the
            // results in input order. Because of coroutineScope, a failure in any one cancels the
            // rest and is thrown from here.
            val enriched = coroutineScope {
                rawEvents.map { ev ->
                    async {
                        val key = normalizeUrlKey(ev.url)
                        val arch = archiveMap[key]
                        if (arch != null) {
                            // The card's date text is combined with the event's excerpt and
                            // content, so dates mentioned there can widen the range.
                            val range = extractDateRange(arch.dateText, ev.excerpt, ev.contentHtml)
                            val dateValue = when {
                                range != null && range.endDateIso != range.startDateIso ->
                                    "${range.startDateIso} a ${range.endDateIso}"
                                range != null -> range.startDateIso
                                else -> ev.date
                            }
                            var dto = ev.copy(
                                date = dateValue,
                                time = arch.timeText.ifBlank { ev.time },
                                venue = arch.venue.ifBlank { ev.venue },
                                city = arch.city.ifBlank { ev.city },
                                price = arch.price.ifBlank { ev.price },
                                flyer = arch.flyerUrl.ifBlank { ev.flyer },
                                status = when {
                                    arch.statusText.contains("finalizado", true) -> "finished"
                                    arch.statusText.contains("cancelado", true) -> "finished"
                                    range != null && range.endMillis < today -> "finished"
                                    else -> "upcoming"
                                }
                            )
                            // Listing data may still lack a flyer or venue; only then is the
                            // event's own page fetched, and its values go on top of the merged
                            // ones.
                            if (dto.flyer.isBlank() || dto.venue.isBlank()) {
                                dto = enrichSingleEventFromWeb(dto)
                            }
                            dto
                        } else if (ev.flyer.isNotBlank() && !ev.status.equals("upcoming", ignoreCase = true)) {
                            ev
                        } else {
                            enrichSingleEventFromWeb(ev)
                        }
                    }
                }.awaitAll()
            }

            enriched
                .mapNotNull { ev ->
                    when {
                        // Both the English and Spanish spellings of finished and cancelled are
                        // dropped.
                        ev.status.equals("finished", ignoreCase = true) -> null
                        ev.status.equals("finalizado", ignoreCase = true) -> null
                        ev.status.equals("cancelled", ignoreCase = true) -> null
                        ev.status.equals("cancelado", ignoreCase = true) -> null
                        else -> {
                            // The title is searched too, so a date written only in the title still
                            // counts.
                            val range = extractDateRange(ev.date, ev.title, ev.excerpt, ev.contentHtml)
                            when {
                                // Undated events are kept and sorted after all dated ones via
                                // Long.MAX_VALUE. sortedBy is stable, so events with the same
                                // start day keep their input order.
                                range == null -> ev to Long.MAX_VALUE
                                // A range that ends before today's Managua midnight is past, while
                                // a range ending today is kept.
                                range.endMillis < today -> null
                                else -> ev to range.startMillis
                            }
                        }
                    }
                }
                .sortedBy { it.second }
                .map { it.first }
        }
}
