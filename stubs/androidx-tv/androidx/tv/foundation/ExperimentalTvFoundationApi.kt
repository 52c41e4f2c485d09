// Stand-in for androidx.tv:tv-foundation (not served by the registry): the opt-in marker the TV code names.
package androidx.tv.foundation

@RequiresOptIn(message = "This tv-foundation API is experimental.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvFoundationApi
