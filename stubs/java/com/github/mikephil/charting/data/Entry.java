// Stand-in for MPAndroidChart's Entry (com.github.PhilJay:MPAndroidChart, not served).
package com.github.mikephil.charting.data;

public class Entry {
    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }
}
