/*
 * Enum of four states: pending, recording, ready and failed.
 */
package com.raltatia.ui.model;

public enum DvrStatus {
    PENDING,
    RECORDING,
    READY,
    FAILED;
}
