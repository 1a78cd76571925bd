/*
 * Plain stand-in for the ORB runtime's version class com.ibm.rmi.util.Version, which is not available
 * here. It reports itself as a stand-in: build level "stand-in", major version 0.
 */
package com.ibm.rmi.util;

public final class Version {
    private Version() {
    }

    public static String getBuildLevel() {
        return "stand-in";
    }

    public static short getVersionMajor() {
        return 0;
    }
}
