package com.renlalio.trident.app.frameworks.ui.activities

import androidx.appcompat.app.AppCompatActivity

/** Base of the app's activities. */
abstract class AbbottBaseActivity : AppCompatActivity()
