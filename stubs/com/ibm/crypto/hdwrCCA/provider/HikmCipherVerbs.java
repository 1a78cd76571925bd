/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the symmetric encipher/decipher,
 * key export/import under a key-encrypting key, and control-vector verbs.
 * See HikmDevice for what the stand-in is.
 */
package com.ibm.crypto.hdwrCCA.provider;

abstract class HikmCipherVerbs extends HikmSymmetricVerbs {
    HikmCipherVerbs() {
    }
}
