// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException (not served): the connection to the cast device is briefly lost; the stand-in connection is never lost.
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {
}
