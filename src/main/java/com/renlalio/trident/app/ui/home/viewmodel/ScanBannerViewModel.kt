package com.renlalio.trident.app.ui.home.viewmodel

import androidx.lifecycle.ViewModel

/** The home screen's scan banner; the main view model keeps the one currently shown. */
class ScanBannerViewModel : ViewModel()
