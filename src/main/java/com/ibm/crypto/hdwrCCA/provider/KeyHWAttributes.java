/*
 * A read-only view of a key's hardware type and usage bytes, serializable with the key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The hardware attributes of a key pair: its type (0 key label, 1 internal key token, 2 external key
 * token) and its usage.
 */
public interface KeyHWAttributes extends Serializable {
    byte getKeyType();

    byte getKeyUsage();
}
