/*
 * UNINITIALIZED is the state before any init; WRAP and UNWRAP name the direction.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * What a key-wrapping cipher has been initialized for.
 */
public enum CipherState {
    UNINITIALIZED, WRAP, UNWRAP
}
