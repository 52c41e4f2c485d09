/*
 * Builds navigation route strings for each screen. invoke() gives a pattern with one {name}
 * segment per declared argument, and withArgs() fills real values into the same slots. For
 * example, MovieDetails() gives "MovieDetails/{movieId}" and MovieDetails.withArgs(42) gives
 * "MovieDetails/42".
 */
package com.example.tvpresentation.screen

enum class Screens(private val args: List<String>? = null) {
    Main(),
    Auth(),
    MovieDetails(listOf("movieId")),
    VideoPlayer(
        listOf(
            "playerToken",
            "savedPositionMs",
            "isTrailer",
            "isSerial",
            "maxEpisode",
            "maxSeasons",
        )
    );

    operator fun invoke(): String {
        val builder = StringBuilder()
        args?.forEach {
            builder.append("/{$it}")
        }
        return name + builder.toString()
    }

    /**
     * Values are appended in the order given, so they must follow the order of the declared
     * argument names to match the pattern.
     */
    fun withArgs(vararg args: Any): String {
        val builder = StringBuilder()
        args.forEach {
            builder.append("/$it")
        }
        return name + builder.toString()
    }
}
