/*
 * Wraps an exception so the banner-update error message is built only when invoked.
 */
package com.renlalio.trident.app.ui.home.view

class DashboardGlucoseBannerError(private val e: Exception) : Function0<String> {
  override fun invoke() = "DashboardFragment Error updateGlucoseBanner ${e.message}"
}
