/*
 * An unchecked exception that keeps the severity, the reporting source, and the verb's return and
 * reason codes beside the message, and adds all four to toString.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * Unchecked exception for a failure reported by the cryptographic hardware, carrying the return and
 * reason codes of the failing verb.
 */
public class JCECCARuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int severity;
    private final String source;
    private final int returnCode;
    private final int reasonCode;

    public JCECCARuntimeException(int severity, String source, String message, int returnCode, int reasonCode) {
        super(message);
        this.severity = severity;
        this.source = source;
        this.returnCode = returnCode;
        this.reasonCode = reasonCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public String toString() {
        // Appends to the standard class-name-and-message text, so logs show the codes without
        // calling the getters.
        return super.toString() + " (severity " + severity + ", source " + source + ", return code " + returnCode
            + ", reason code " + reasonCode + ")";
    }
}
