/*
 * Process-wide API key; Peer5Sdk sets it only while still empty.
 */
package com.fendavia;

public final class ApiKeyStore {

  public static String apiKey;
}
