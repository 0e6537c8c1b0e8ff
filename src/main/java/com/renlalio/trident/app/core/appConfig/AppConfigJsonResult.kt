/*
 * Models an outcome as success, a failure, or a distinct remote failure, each failure carrying its
 * Throwable.
 */
package com.renlalio.trident.app.core.appConfig

internal sealed class AppConfigJsonResult {
    object Success: AppConfigJsonResult()
    class Failure(val throwable: Throwable): AppConfigJsonResult()
    class FailureRemote(val throwable: Throwable): AppConfigJsonResult()
}
