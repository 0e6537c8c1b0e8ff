/*
 * Pairs an option id with its display label, as in gender choices.
 */
package com.renlalio.trident.app.ui.libreview.data

data class KeyCode(val id: String, val key: String)
