package com.renlalio.trident.app.ui.agreements.data

/** The user's HIPAA answer: true accepted, false declined, null not answered yet. */
data class HipaaInfo(val accepted: Boolean?)
