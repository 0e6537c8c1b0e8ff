package rx

import io.reactivex.Observable

/** Combines boolean streams: the latest values of all of them, and-ed or or-ed. */
object ObservableLogic {
    @JvmStatic
    fun allTrue(vararg sources: Observable<Boolean>): Observable<Boolean> =
        Observable.combineLatest(sources.toList()) { values -> values.all { it == true } }

    @JvmStatic
    fun anyTrue(vararg sources: Observable<Boolean>): Observable<Boolean> =
        Observable.combineLatest(sources.toList()) { values -> values.any { it == true } }
}
