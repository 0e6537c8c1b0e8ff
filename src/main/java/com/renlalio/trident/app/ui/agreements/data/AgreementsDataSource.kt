package com.renlalio.trident.app.ui.agreements.data

import com.renlalio.trident.app.ui.libreview.data.LibreViewConsentsStatus

/** Takes in the consents the account server reports for the user. */
interface AgreementsDataSource {
    fun onConsentsStatusChanged(consentsStatus: LibreViewConsentsStatus)
}
