/*
 * Same four states as DvrStatus, preceded by an extra NONE value.
 */
package com.raltatia.ui.model;

public enum EventDvrStatus {
    NONE,
    PENDING,
    RECORDING,
    READY,
    FAILED;
}
