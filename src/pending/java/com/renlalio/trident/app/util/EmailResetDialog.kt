package com.renlalio.trident.app.util

import a8.f_2
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.freestylelibre3.app.es.R
import com.google.android.material.textfield.TextInputEditText
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.function.Consumer
import kotlinx.coroutines.w1_2
import w5.g_2

object EmailResetDialog {

    /**
     * The field is prefilled with emailId, and the submit callback receives whatever text the
     * field holds at that moment.
     */
    fun showEmailDialog(context:Context,emailId:String,onSubmitClick: (String) -> Unit) {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.account_email_field_dialog, null)
        val textInputEditText = view.findViewById<TextInputEditText>(R.id.edtForgotPasswordEmail)
        val dialog = context.showDialog {
            h(R.string.passwordResetMessage)
            v(view)
            p(
                context.getString(R.string.done).uppercase(Locale.getDefault())
            ) { safeDialog: DialogInterface, _ ->
                onSubmitClick.invoke(textInputEditText.text.toString())
                // emailDisposable is assigned only when the positive button exists. Until then,
                // reading this lateinit property throws UninitializedPropertyAccessException.
                emailDisposable.f()
                safeDialog.dismiss()
            }
            l(
                context.getString(R.string.cancel).uppercase(Locale.getDefault())
            ) { safeDialog: DialogInterface, _ ->
                emailDisposable.f()
                safeDialog.dismiss()
            }
        }
        textInputEditText.setText(emailId)
        // Places the cursor at the end of the prefilled text. An empty emailId puts it at 0.
        textInputEditText.setSelection(emailId.length)
        // button1 is the standard id of a dialog's positive button.
        val button = dialog.findViewById<Button>(android.R.id.button1)
        val emailObservable =
            g_2.b(textInputEditText)
                .L { text: CharSequence ->
                    f_2.c(
                        text
                    )
                }
        if (button != null) {
            // Binding to the button ends the subscription when that view detaches. The button's
            // enabled state follows each emitted Boolean.
            emailDisposable = emailObservable
                .m(RxLifecycleAndroid.bindView(button))
                .U { isEnabled: Boolean -> button.isEnabled = isEnabled }
        }
    }

    @JvmStatic
    lateinit var emailDisposable: Disposable
        private set

    @JvmStatic
    fun forEachChildView(view: View, consumer: Consumer<in View>) {
        // Only direct children are visited, with no recursion. A non-ViewGroup has no children, so
        // consumer is never called.
        if (view !is ViewGroup) {
            return
        }
        val childCount = view.childCount
        for (i in 0 until childCount) {
            consumer.accept(view.getChildAt(i))
        }
    }

    @JvmStatic
    fun hideView(view: View?): w1_2 {
        // The visibility change runs inside the job rather than immediately. A null view makes it
        // a no-op.
        return CoroutineUtils.Jobs.createJob {
            view?.visibility = View.GONE
        }
    }
    @JvmStatic
    fun showView(view: View?): w1_2 {
        return CoroutineUtils.Jobs.createJob {
            view?.visibility = View.VISIBLE
        }
    }
}
