package bindings

import android.widget.TextView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Observable

/** The view's text, now and on each change. */
fun TextView.textChanges(): Observable<CharSequence> = RxTextView.textChanges(this)
