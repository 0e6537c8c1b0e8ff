/* Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only the members the reports call. */
package z2;

/** The chart library's bar data set interface. */
public interface a_2 {
}
