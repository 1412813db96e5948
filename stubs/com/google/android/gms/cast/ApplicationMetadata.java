// Stand-in for Google Cast's ApplicationMetadata (not served): the receiver application handed to onApplicationConnected; the project reads none of it.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
}
