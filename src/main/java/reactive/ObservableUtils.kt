package reactive

import io.reactivex.Observable

object ObservableUtils {

    /** True while every one of the checks is true, updated on each change of any of them. */
    fun combineLatest(vararg checks: Observable<Boolean>): Observable<Boolean> =
        Observable.combineLatest(checks.toList()) { values -> values.all { it == true } }
}
