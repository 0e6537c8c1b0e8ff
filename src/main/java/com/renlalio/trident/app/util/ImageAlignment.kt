package com.renlalio.trident.app.util

/** Where a tutorial step's picture sits in its frame; FitXY stretches it over the whole frame. */
enum class ImageAlignment {
    Center,
    Start,
    End,
    FitXY
}
