// Stand-in for MPAndroidChart's IAxisValueFormatter (com.github.PhilJay:MPAndroidChart, not served); nothing calls its method.
package com.github.mikephil.charting.formatter;

public interface IAxisValueFormatter {
}
