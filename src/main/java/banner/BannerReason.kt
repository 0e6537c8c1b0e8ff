package banner

/** Why the home screen shows a banner instead of, or beside, the glucose reading. */
enum class BannerReason {
    None,
    AppPermissionsRequired,
    BleOff,
    SignalLoss,
    ZeroReading
}
