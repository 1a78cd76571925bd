/*
 * Asks the hardware once, on the first getter call, for its level text and a feature bit mask,
 * then answers every getter from the stored values.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * The features of the cryptographic hardware and its support level, as the hardware reports them.
 * The hardware is asked once; the answers are kept.
 */
public final class HardwareCapabilities {
    /**
     * Each feature is its own bit of the mask, so a mask of 5 means RNGL_4096 and HCR77A1 are both
     * present.
     */
    private static final int RNGL_4096 = 1;
    private static final int HCR7790 = 2;
    private static final int HCR77A1 = 4;
    private static final int ENHANCED_WRAPPING = 8;

    private static String level;
    private static int features;

    public HardwareCapabilities() {
    }

    private static synchronized void query() {
        // A non-null level marks a finished query. level is assigned last, so if the check throws
        // it stays null and the next call asks the hardware again.
        if (level != null) {
            return;
        }
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        byte[] levelBytes = new byte[8];
        hikmNativeInteger bits = new hikmNativeInteger(0);
        new HIKM().CSFIQFJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(1),
            Crypto.keywords("ICSFST2"), levelBytes, bits);
        Crypto.check(rc, rs, HardwareCapabilities.class, "query failed");
        features = bits.getValue();
        // The eight level bytes become text, with surrounding blanks trimmed.
        level = CharsetConstants.toText(levelBytes).trim();
    }

    private static boolean has(int feature) {
        query();
        return (features & feature) != 0;
    }

    public static boolean getIs4096RNGLSupported() {
        return has(RNGL_4096);
    }

    public static boolean getIsHCR7790OrLaterPresent() {
        return has(HCR7790);
    }

    public static boolean getIsHCR77A1OrLaterPresent() {
        return has(HCR77A1);
    }

    public static boolean getIsEnhancedWrappingPresent() {
        return has(ENHANCED_WRAPPING);
    }

    public static String getICSFlevel() {
        query();
        return level;
    }
}
