/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the symmetric-key verbs (key generate, token build, encipher/decipher, export/import, control vector, symmetric label store).
 * See HikmDevice for what the stand-in is.
 */
package com.ibm.crypto.hdwrCCA.provider;

abstract class HikmSymmetricVerbs extends HikmDevice {
    HikmSymmetricVerbs() {
    }
}
