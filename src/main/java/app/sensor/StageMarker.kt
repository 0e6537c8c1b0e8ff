/*
 * A closed set of three singleton markers: Pending, Completed and Failed.
 */
package app.sensor

sealed class  StageMarker {
    object Pending : StageMarker()
    object Completed : StageMarker()
    object Failed : StageMarker()
}
