/*
 * Stand-in for the app's backend (tests and the start command only, not part of the app):
 * the catalogue it serves. It loads the movies and series of stubs/backend/movies.json, filters,
 * sorts and pages them by the movie-list parameters, and builds the player metadata and streams
 * of its titles, for the backend and for the third-party player-metadata stand-in.
 */
package com.example.stubs.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class Movie(
    val id: Long,
    val title: String,
    val approve: Int,
    val date: String,
    val category: List<Int>,
    val token: String,
    val translations: List<Int>,
    /** Episodes per season; empty for a film. */
    val seasons: List<Int>,
    val xFields: Map<String, String>,
) {
    val isSerial get() = seasons.isNotEmpty()
    val year get() = xFields["year"]?.toIntOrNull()
    val rating get() = xFields["rating_kp"]?.replace(',', '.')?.toDoubleOrNull()
    fun list(key: String) = xFields[key].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}

/** A translation; one that [fails] has no stream that loads. */
class Translation(val id: Int, val label: String, val uhd: Boolean, val fails: Boolean)

class Catalog(file: File) {
    val translations: List<Translation>
    val movies: List<Movie>

    init {
        val doc = Json.parseToJsonElement(file.readText()).jsonObject
        translations = doc["translations"]!!.jsonArray.map {
            val o = it.jsonObject
            Translation(o["id"]!!.jsonPrimitive.int, o["label"]!!.jsonPrimitive.content, o["uhd"]!!.jsonPrimitive.boolean,
                o["fails"]?.jsonPrimitive?.boolean ?: false)
        }
        movies = doc["movies"]!!.jsonArray.map { el ->
            val o = el.jsonObject
            Movie(
                id = o["id"]!!.jsonPrimitive.content.toLong(),
                title = o["title"]!!.jsonPrimitive.content,
                approve = o["approve"]!!.jsonPrimitive.int,
                date = o["date"]!!.jsonPrimitive.content,
                category = o["category"]!!.jsonArray.map { it.jsonPrimitive.int },
                token = o["token"]!!.jsonPrimitive.content,
                translations = o["translations"]!!.jsonArray.map { it.jsonPrimitive.int },
                seasons = o["seasons"]!!.jsonArray.map { it.jsonPrimitive.int },
                xFields = (o["xfields"] as JsonObject).mapValues { years(it.value.jsonPrimitive.content) },
            )
        }
    }

    /** `{year}` is the current year, `{year-N}` N years before it. */
    private fun years(value: String): String = Regex("""\{year(?:-(\d+))?\}""").replace(value) {
        (LocalDate.now().year - (it.groupValues[1].toIntOrNull() ?: 0)).toString()
    }

    fun byId(id: String?): Movie? = movies.firstOrNull { it.id.toString() == id?.trim() }
    fun byToken(token: String?): Movie? = movies.firstOrNull { it.token == token?.trim() }
    fun byKp(kp: String?): Movie? = movies.firstOrNull { it.xFields["kinopoisk_id"] == kp?.trim() }
    fun byImdb(imdb: String?): Movie? = movies.firstOrNull { it.xFields["imdb_id"].equals(imdb?.trim(), true) }
    fun byTmdb(tmdb: String?): Movie? = movies.firstOrNull { it.xFields["tmdb_id"] == tmdb?.trim() }

    /**
     * The movie list: every filter given narrows it, then it is sorted by `orderby`/`sort` (newest
     * first by default) and cut by `offset`/`limit`.
     */
    fun query(p: Map<String, String>, limit: Int, offset: Int): List<Movie> {
        var list = movies.asSequence()
        fun has(k: String) = !p[k].isNullOrBlank()
        if (has("id")) list = list.filter { it.id.toString() == p["id"]!!.trim() }
        if (has("ids")) { val ids = p["ids"]!!.split(',').map { it.trim() }.toSet(); list = list.filter { it.id.toString() in ids } }
        if (has("title")) list = list.filter { like(it.title, p["title"]!!) }
        if (has("titleSearch")) {
            val words = p["titleSearch"]!!.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotBlank() }
            list = list.filter { m -> words.all { m.title.lowercase(Locale.ROOT).contains(it) } }
        }
        if (has("actors")) list = list.filter { like(it.xFields["actors"].orEmpty(), p["actors"]!!) }
        if (has("directors")) list = list.filter { like(it.xFields["directors"].orEmpty(), p["directors"]!!) }
        if (has("category")) list = list.filter { like(it.category.joinToString(","), p["category"]!!) }
        if (has("country")) list = list.filter { m -> m.list("countries").any { it.contains(p["country"]!!.trim(), true) } }
        if (has("genre")) list = list.filter { m -> m.list("genres").any { it.contains(p["genre"]!!.trim(), true) } }
        p["yearFrom"]?.trim()?.toIntOrNull()?.let { y -> list = list.filter { (it.year ?: 0) >= y } }
        p["yearTo"]?.trim()?.toIntOrNull()?.let { y -> list = list.filter { (it.year ?: Int.MAX_VALUE) <= y } }
        p["kpFrom"]?.replace(',', '.')?.trim()?.toDoubleOrNull()?.let { r -> list = list.filter { (it.rating ?: 0.0) >= r } }
        p["kpTo"]?.replace(',', '.')?.trim()?.toDoubleOrNull()?.let { r -> list = list.filter { (it.rating ?: 99.0) <= r } }
        val key: (Movie) -> Comparable<*> = when (p["orderby"]?.lowercase()) {
            "title" -> { m -> m.title }
            "year" -> { m -> m.year ?: 0 }
            "rating", "rating_kp" -> { m -> m.rating ?: 0.0 }
            "id" -> { m -> m.id }
            else -> { m -> m.date }
        }
        @Suppress("UNCHECKED_CAST")
        val cmp = compareBy(key as (Movie) -> Comparable<Any>)
        val sorted = list.toList().sortedWith(if (p["sort"].equals("ASC", true)) cmp else cmp.reversed())
        return sorted.drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0))
    }

    /** SQL LIKE, ignoring case: `%` is any run of characters, `_` one character; no `%` means equal. */
    private fun like(value: String, pattern: String): Boolean {
        val rx = pattern.trim().split('%').joinToString(".*") { part ->
            part.split('_').joinToString(".") { Regex.escape(it) }
        }
        return Regex(rx, setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).matches(value)
    }

    fun suggestions(field: String, query: String, limit: Int = 10): List<String> {
        val key = when (field) { "actors" -> "actors"; "directors" -> "directors"; "countries", "country" -> "countries"; else -> field }
        return movies.filter { it.approve == 1 }.flatMap { it.list(key) }.distinct()
            .filter { it.contains(query.trim(), true) }
            .sortedBy { if (it.startsWith(query.trim(), true)) 0 else 1 }
            .take(limit)
    }

    /** Other approved titles ranked by shared genres, countries and directors, then rating. */
    fun recommendations(movieId: Long, genres: List<String>, countries: List<String>, directors: List<String>, limit: Int): List<Movie> {
        val g = genres.map { it.lowercase() }.toSet()
        val c = countries.map { it.lowercase() }.toSet()
        val d = directors.map { it.lowercase() }.toSet()
        return movies.filter { it.approve == 1 && it.id != movieId }
            .map { m ->
                val score = 3 * m.list("genres").count { it.lowercase() in g } +
                    m.list("countries").count { it.lowercase() in c } + 2 * m.list("directors").count { it.lowercase() in d }
                m to score
            }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Movie, Int>> { it.second }.thenByDescending { it.first.rating ?: 0.0 })
            .take(limit).map { it.first }
    }

    fun translationsOf(m: Movie) = m.translations.mapNotNull { id -> translations.firstOrNull { it.id == id } }

    /** The backend's player metadata of a title (PlayerMetaResponse). */
    fun playerMeta(m: Movie?): JsonObject =
        if (m == null) obj("status" to "error", "message" to "Фильм не найден")
        else obj(
            "status" to "success",
            "is_serial" to m.isSerial,
            "translations" to translationsOf(m).map { mapOf("id" to it.id, "label" to it.label, "uhd" to it.uhd) },
            "seasons" to m.seasons.mapIndexed { i, n -> mapOf("season" to i + 1, "episodes" to (1..n).toList()) },
            "default_translation" to (m.translations.firstOrNull() ?: 0),
            "quality_names" to qualities(m),
        )

    private fun qualities(m: Movie) = if (m.xFields["quality"].orEmpty().contains("2160")) listOf("2160p", "1080p", "720p") else listOf("1080p", "720p", "480p")

    /** The backend's stream of a title (PlayerStreamResponse): one address per quality. */
    fun playerStream(base: String, m: Movie?, translationId: Int, season: Int, episode: Int, trailer: Boolean): JsonObject {
        if (m == null) return obj("status" to "error", "message" to "Фильм не найден")
        if (m.isSerial && !trailer && (season !in 1..m.seasons.size || episode !in 1..m.seasons[season - 1])) {
            return obj("status" to "error", "message" to "Нет такой серии")
        }
        val tr = translationId.takeIf { it in m.translations } ?: m.translations.first()
        if (translations.first { it.id == tr }.fails) return obj("status" to "error", "message" to "Could not load the stream of translation $tr")
        val part = if (trailer) "trailer" else if (m.isSerial) "s${season}e$episode" else "film"
        return obj(
            "status" to "success",
            "qualities" to qualities(m).map { mapOf("name" to it, "url" to "$base/media/${m.token}/$tr/$part/$it.mp4") },
            "subtitles" to if (trailer) emptyList() else listOf(mapOf("label" to "Русские", "language" to "ru", "url" to "$base/media/${m.token}/$tr/$part/ru.vtt")),
            "skip_time" to if (m.isSerial && !trailer) listOf(mapOf("start" to 5, "end" to 65)) else emptyList(),
            "translations" to translationsOf(m).map { mapOf("id" to it.id, "label" to it.label, "uhd" to it.uhd) },
            "seasons" to m.seasons.mapIndexed { i, n -> mapOf("season" to i + 1, "episodes" to (1..n).toList()) },
            "is_serial" to m.isSerial,
        )
    }

    /** The third-party player-metadata answer (AllohaApiResponse) of a title. */
    fun alloha(base: String, m: Movie?): JsonObject {
        if (m == null) return obj("data" to null, "error" to mapOf("code" to "404", "message" to "Не найдено"))
        val tr = translationsOf(m).map {
            mapOf("id" to it.id, "name" to it.label, "quality" to m.xFields["quality"], "uhd" to it.uhd, "has_ads" to false,
                "resolutions" to qualities(m).map { q -> q.removeSuffix("p").toInt() })
        }
        return obj(
            "data" to mapOf(
                "name" to m.title,
                "token" to m.token,
                "flags" to mapOf("serial" to m.isSerial, "camrip" to m.xFields["quality"].orEmpty().contains("CAM"), "blocked" to false),
                "translations" to tr,
                "seasons" to m.seasons.mapIndexed { i, n ->
                    mapOf("season" to i + 1, "episodes_count" to n, "episodes" to (1..n).map { e -> mapOf("episode" to e, "translations" to tr) })
                },
                "iframe" to m.xFields["iframe_url"]?.replace("{base}", base),
            ),
            "error" to null,
        )
    }

    companion object {
        fun load(): Catalog {
            val root = File(System.getProperty("basedir") ?: System.getProperty("user.dir"))
            return Catalog(File(root, "stubs/backend/movies.json"))
        }

        /**
         * A film's media file: an MP4 of one AAC audio track of one tiny sample, whose header gives
         * [durationMs], so a player reads the film's length from it.
         */
        fun filmMp4(durationMs: Long): ByteArray {
            fun ints(vararg v: Int) = java.nio.ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
            fun box(type: String, vararg parts: ByteArray): ByteArray {
                val body = parts.fold(ByteArray(0)) { a, b -> a + b }
                return ints(8 + body.size) + type.toByteArray() + body
            }
            val d = durationMs.toInt()
            val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
            // ES descriptor: AAC LC, 44.1 kHz, stereo.
            val esds = box("esds", ints(0), byteArrayOf(3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                5, 2, 0x12, 0x10, 6, 1, 2))
            val mp4a = box("mp4a", ByteArray(6), byteArrayOf(0, 1), ints(0, 0), byteArrayOf(0, 2, 0, 16), ints(0, 44100 shl 16), esds)
            val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
            fun moov(dataOffset: Int) = box("moov",
                box("mvhd", ints(0, 0, 0, 1000, d, 0x10000), byteArrayOf(1, 0, 0, 0), ints(0, 0), matrix, ByteArray(24), ints(2)),
                box("trak",
                    box("tkhd", ints(7, 0, 0, 1, 0, d, 0, 0, 0, 0x1000000), matrix, ints(0, 0)),
                    box("mdia",
                        box("mdhd", ints(0, 0, 0, 1000, d, 0x55c40000)),
                        box("hdlr", ints(0, 0), "soun".toByteArray(), ints(0, 0, 0), byteArrayOf(0)),
                        box("minf", box("smhd", ints(0, 0)), box("stbl",
                            box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, 1, d)), box("stsc", ints(0, 1, 1, 1, 1)),
                            box("stsz", ints(0, 0, 1, 2)), box("stco", ints(0, 1, dataOffset)))))))
            val head = ftyp.size + moov(0).size
            return ftyp + moov(head + 8) + box("mdat", byteArrayOf(0x21, 0x10))
        }

        /** A plain placeholder image: a 2x3 PNG of one solid colour. */
        val placeholderPng: ByteArray by lazy {
            fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
                val t = type.toByteArray()
                out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
                out.write(t); out.write(data)
                val crc = CRC32().apply { update(t); update(data) }
                out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
            }
            val w = 2; val h = 3
            val raw = ByteArrayOutputStream()
            repeat(h) { raw.write(0); repeat(w) { raw.write(byteArrayOf(0x44, 0x4A, 0x5A)) } }
            val z = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
            chunk(out, "IDAT", z.toByteArray())
            chunk(out, "IEND", ByteArray(0))
            out.toByteArray()
        }
    }
}

/** A movie as the movie list serves it, with `{base}` in its fields replaced by the server's address. */
fun Movie.toJson(base: String): JsonObject = obj(
    "id" to id,
    "title" to title,
    "approve" to approve,
    "date" to date,
    "category" to category.joinToString(","),
    "xfields" to xFields.mapValues { it.value.replace("{base}", base) },
)
