// Stand-in for the snowdream updater's UpdateFormat (not served): how the update check's answer is written.
package com.github.snowdream.android.app;

public enum UpdateFormat {
    JSON
}
