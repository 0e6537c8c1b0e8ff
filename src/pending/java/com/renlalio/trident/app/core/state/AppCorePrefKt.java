/*
 * Opens a SharedPreferences editor, lets the given action stage changes, then applies them; if the
 * action throws, nothing is applied.
 */
package com.renlalio.trident.app.core.state;

import android.content.SharedPreferences;

import functions.Function1;
import kotlin.Unit;

public final class AppCorePrefKt {
    static final void apply(SharedPreferences preferences, Function1<? super SharedPreferences.Editor, Unit> action) {
        SharedPreferences.Editor editor = preferences.edit();
        action.invoke(editor);
        editor.apply();
    }
}
