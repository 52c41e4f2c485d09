package com.example.phonepresentation.screen

/**
 * Each entry's name is the route prefix, so renaming an entry changes its route string.
 */
enum class Screens(private val args: List<String>? = null) {
    Main(listOf("tab")),
    Auth,
    MovieDetails(listOf("movieId")),
    YouWatch,
    Settings,
    Statistics,
    Achievements,
    ContentRequest(listOf("prefillEnc")),
    VideoPlayer(listOf("playerToken", "savedPositionMs", "isTrailer")),
    WatchTogether(listOf("movieId", "movieTitle", "moviePoster")),
    WatchTogetherJoin;

    // Route pattern with a "/{arg}" placeholder for each declared argument
    operator fun invoke(): String {
        // No declared arguments gives an empty suffix, so the route is the bare name, e.g. "Auth".
        val suffix =  args?.joinToString(prefix = "", separator = "", postfix = ""){
            "/{$it}"
        } ?: ""
        return "$name$suffix"
    }

    // Concrete route with each value appended as "/value"
    fun withArgs(vararg args: Any?): String{
        // Values are not encoded, so null becomes "/null". MovieDetails.withArgs(42) gives
        // "MovieDetails/42".
        return name + args.joinToString(prefix = "", separator = "", postfix = "") {
            "/$it"
        }
    }
}
