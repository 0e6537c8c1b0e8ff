/*
 * Shows a dialog asking for an email address and passes the typed text to a callback when the
 * positive button is pressed. While the dialog is open, an Rx subscription keeps that button
 * enabled only while the text passes email validation. The subscription is held in a shared field
 * so both button handlers can dispose it before dismissing. The other helpers act on plain views.
 */
package com.renlalio.trident.app.util

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.freestylelibre3.app.es.R
import com.jakewharton.rxbinding2.widget.RxTextView
import com.renlalio.trident.app.ui.common.InputValidator
import com.google.android.material.textfield.TextInputEditText
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.function.Consumer
import kotlinx.coroutines.Job

object EmailResetDialog {

    /**
     * The click handlers read emailDisposable when they are clicked, not when they are built, so
     * they see the subscription assigned further down.
     */
    fun showEmailDialog(context:Context,emailId:String,onSubmitClick: (String) -> Unit) {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.account_email_field_dialog, null)
        val textInputEditText = view.findViewById<TextInputEditText>(R.id.edtForgotPasswordEmail)
        val dialog = context.showDialog {
            setMessage(R.string.passwordResetMessage)
            setView(view)
            setPositiveButton(
                context.getString(R.string.done).uppercase(Locale.getDefault())
            ) { safeDialog: DialogInterface, _ ->
                onSubmitClick.invoke(textInputEditText.text.toString())
                emailDisposable.dispose()
                safeDialog.dismiss()
            }
            setNegativeButton(
                context.getString(R.string.cancel).uppercase(Locale.getDefault())
            ) { safeDialog: DialogInterface, _ ->
                emailDisposable.dispose()
                safeDialog.dismiss()
            }
        }
        textInputEditText.setText(emailId)
        // Places the cursor after the pre-filled address.
        textInputEditText.setSelection(emailId.length)
        // button1 is the dialog's positive button and is looked up after showDialog returns; if it
        // is null, no subscription is made and the button keeps its default state.
        val button = dialog.findViewById<Button>(android.R.id.button1)
        // textChanges emits the current text as soon as it is subscribed, so the button state is
        // set at once from the pre-filled address and then again on every edit.
        val emailObservable =
            RxTextView.textChanges(textInputEditText)
                .map { text: CharSequence ->
                    InputValidator.validateEmail(
                        text.toString(), context
                    ) is InputValidator.ValidationResult.Valid
                }
        if (button != null) {
            // bindView ends the subscription when the button is detached, in addition to the
            // explicit dispose in the click handlers.
            emailDisposable = emailObservable
                .compose(RxLifecycleAndroid.bindView(button))
                .subscribe { isEnabled: Boolean -> button.isEnabled = isEnabled }
        }
    }

    @JvmStatic
    lateinit var emailDisposable: Disposable
        private set

    @JvmStatic
    fun forEachChildView(view: View, consumer: Consumer<in View>) {
        // Only direct children are visited, and a view that is not a group gets no callbacks.
        if (view !is ViewGroup) {
            return
        }
        val childCount = view.childCount
        for (i in 0 until childCount) {
            consumer.accept(view.getChildAt(i))
        }
    }

    /**
     * A null view makes the job a no-op; the Job is returned so callers can wait on it or cancel
     * it.
     */
    @JvmStatic
    fun hideView(view: View?): Job {
        return CoroutineUtils.Jobs.createJobUI {
            view?.visibility = View.GONE
        }
    }
    @JvmStatic
    fun showView(view: View?): Job {
        return CoroutineUtils.Jobs.createJobUI {
            view?.visibility = View.VISIBLE
        }
    }
}
