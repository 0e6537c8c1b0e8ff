/*
 * Returns an ImageButton's current drawable, wrapped as a function object usable wherever a lambda
 * is expected.
 */
package com.renlalio.trident.app.ui.logbook.view

import android.graphics.drawable.Drawable
import android.widget.ImageButton

internal object DrawableGetter : (ImageButton) -> Drawable? {
    override fun invoke(button: ImageButton): Drawable? {
        return button.drawable
    }
}
