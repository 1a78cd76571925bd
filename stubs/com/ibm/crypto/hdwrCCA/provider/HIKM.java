/*
 * Device stand-in for the cryptographic coprocessor's interface class HIKM. The verbs are spread over
 * its superclasses by family (HikmDevice, HikmSymmetricVerbs, HikmCipherVerbs, HikmTr31Verbs, HikmKeyPairVerbs); see
 * HikmDevice for what the stand-in does and does not do.
 */
package com.ibm.crypto.hdwrCCA.provider;

public final class HIKM extends HikmKeyPairVerbs {
    public HIKM() {
    }
}
