package com.renlalio.trident.app.ui.libreview.data

/** The account manager under the name some callers use. */
typealias LibreAccountManager2 = LibreAccountManager
