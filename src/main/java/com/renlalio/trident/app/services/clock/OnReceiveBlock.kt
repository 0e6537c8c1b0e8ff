// SuspendLambda is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.renlalio.trident.app.services.clock

import android.app.Notification
import android.content.Intent

import com.renlalio.trident.app.database.managers.ReminderManager
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.notificationEvents.NMUserReminderEvent
import com.renlalio.trident.app.services.notificationEvents.NMUserTimerEvent
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.util.NotificationUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope
import reminders.ReminderAlarmHelper
import reminders.ReminderType

/**
 * Coroutine body of arity 2 (scope, continuation) that GlobalAlarmReceiver runs for a reminder
 * alarm: the reminder the intent names, when still on, gets its notification; a repeating
 * reminder is then set for its next day, a timer or one-off reminder is switched off.
 */
class OnReceiveBlock(private val intent: Intent, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        OnReceiveBlock(intent, completion as Continuation<Any?>)

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as OnReceiveBlock).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result:Result<Any?>): Any? {
        val context = ServiceDirectory.INSTANCE.application
        val reminder = ReminderManager.findById(intent.getIntExtra(Notification.EXTRA_NOTIFICATION_ID, 0))
        if (reminder == null || !reminder.enabled) return Unit
        NotificationUtils.postReminderNotification(context, reminder)
        if (reminder.reminderType == ReminderType.REMINDER.value && reminder.repeatingDayEnabled && reminder.hasRepeatingDay()) {
            ReminderAlarmHelper.schedule(context, reminder)
        } else {
            reminder.enabled = false
            ReminderManager.update(reminder)
        }
        Bootstrapper.eventBus.send(if (reminder.reminderType == ReminderType.TIMER.value) NMUserTimerEvent() else NMUserReminderEvent())
        return Unit
    }

}
