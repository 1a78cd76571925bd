/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the key-pair verbs (token build, generate, import, public-key extract, key-pair label store, signatures).
 * See HikmDevice for what the stand-in is.
 */
package com.ibm.crypto.hdwrCCA.provider;

abstract class HikmKeyPairVerbs extends HikmTr31Verbs {
    HikmKeyPairVerbs() {
    }
}
