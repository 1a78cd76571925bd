/*
 * Part of the device stand-in (see HIKM): the in/out integer holder passed to the hardware verbs.
 */
package com.ibm.crypto.hdwrCCA.provider;

public final class hikmNativeInteger {
    private int value;

    public hikmNativeInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
