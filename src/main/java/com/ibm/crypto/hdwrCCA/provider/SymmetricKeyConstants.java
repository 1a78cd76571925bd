/*
 * Collects the format names, key types and key usages that the key classes and utilities compare
 * against. It also holds two small lookups: a hardware type byte to a KeyType, and the set of
 * single-key usages.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Names shared by the symmetric keys, their generators and the key wrapping ciphers: the key formats,
 * where a generated or unwrapped key is kept, and what a key may be used for.
 */
public final class SymmetricKeyConstants {
    /** Format of a key held in clear. */
    public static final String CLEAR_FORMAT = "RAW";
    /** Format of a key held in the hardware's key store under a label. */
    public static final String LABEL_FORMAT = "LABEL";

    private SymmetricKeyConstants() {
    }

    /** Where a key is kept: in the key store under a label, as a protected token, or in clear. */
    public enum KeyType {
        CKDS, PROTECTED, CLEAR;

        /** The key type of hardware type 0, 1 or 2; dflt for any other value. */
        public static KeyType fromHwType(byte hwType, KeyType dflt) {
            // Example: fromHwType((byte) 1, CLEAR) gives PROTECTED, while fromHwType((byte) 5,
            // CLEAR) gives the fallback CLEAR; negative bytes also reach the default.
            switch (hwType) {
            case 0:
                return CKDS;
            case 1:
                return PROTECTED;
            case 2:
                return CLEAR;
            default:
                return dflt;
            }
        }
    }

    /** What a key may be used for: operational keys, or an operational/exportable pair of key-encrypting keys. */
    public enum KeyUsage {
        OP_DATA, OP_CIPHER, OP_IMPORTER, OP_EXPORTER, OPEX_IMPORTER_EXPORTER, OPEX_EXPORTER_IMPORTER;

        /**
         * The two pair usages are left out. The set is built once and wrapped unmodifiable, so
         * every caller shares it and none can add to it.
         */
        private static final Set<KeyUsage> ALLOWED =
            Collections.unmodifiableSet(EnumSet.of(OP_DATA, OP_CIPHER, OP_IMPORTER, OP_EXPORTER));

        /** The usages of a single operational key. */
        public static Set<KeyUsage> getAllowedUsages() {
            return ALLOWED;
        }
    }
}
