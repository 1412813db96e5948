// Stand-in for the snowdream updater's UpdatePeriod (not served): the least time between two update checks, in hours (0: check every time).
package com.github.snowdream.android.app;

public class UpdatePeriod {
    final long periodMs;

    public UpdatePeriod(int hours) {
        this.periodMs = hours * 60L * 60L * 1000L;
    }
}
