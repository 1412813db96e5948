/*
 * Checks under Robolectric that, with no API key stored, the SDK offers no instance and
 * initializing it again returns null.
 */
package com.fendavia;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Peer5SdkTest {

  @Test
  public void theProviderStartsTheSdkWhichRefusesWithoutAnApiKey() {
    // the application's start created Peer5Provider, which asked Peer5Sdk.initialize
    assertThrows(IllegalStateException.class, Peer5Sdk::getInstance);
    assertNull(ApiKeyStore.apiKey);
    // Initializing with the test application still yields null while the key is unset.
    assertNull(Peer5Sdk.initialize(RuntimeEnvironment.getApplication()));
  }
}
