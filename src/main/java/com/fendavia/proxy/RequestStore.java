/*
 * Holds no state or behavior; ProxyServer only creates one.
 */
package com.fendavia.proxy;

public final class RequestStore {

}
