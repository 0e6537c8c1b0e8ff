package app.results

import android.content.Context
import android.content.Intent

/**
 * A contract specifying that an activity can be called with an input of type [I]
 * and produce an output of type [O].
 *
 *
 * One can extend from this class and the implementation is responsible
 * for parsing result into the type [O].
 *
 * @param I type of the input needed to start the activity
 * @param O type of the parsed result that can be returned
 */
abstract class ActivityResultContract<I, O> {

    /**
     * Return an Intent for the given input.
     *
     * @param context context which can be useful in order to create the intent
     * @param input  data necessary to create the Intent
     */
    abstract fun createIntent(context: Context, input: I): Intent

    /**
     * Optional method that can provide a synchronous result without starting an activity.
     * Returns null by default.
     *
     * @param context context which can be useful in order to check the input
     * @param input  data necessary to create the Intent
     */
    open fun getSynchronousResult(
        context: Context, input: I
    ): ResultHolder<O>? {
        // Null means no result is available up front, so the activity built by createIntent is
        // started and its outcome goes through parseResult. Override this to skip that launch when
        // the answer is already known, such as a condition that is already met.
        return null
    }

    /**
     * Convert result obtained from [Activity.setResult] to
     * an object of type [O].
     *
     * @param resultCode as returned by the child activity
     * @param intent as returned by the child activity though [Activity.setResult].
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * A wrapper for a result produced by [getSynchronousResult].
     *
     * @param T the type of the wrapped result
     */
    class ResultHolder<T>(val value: T) {

    }
}
