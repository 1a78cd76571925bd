/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the TR-31 key-block verbs.
 * See HikmDevice for what the stand-in is.
 */
package com.ibm.crypto.hdwrCCA.provider;

abstract class HikmTr31Verbs extends HikmCipherVerbs {
    HikmTr31Verbs() {
    }
}
