/*
 * Stand-in for the vendor JDK's com.ibm.misc.BASE64Encoder: MIME base64 in 76-character lines,
 * each ended by a newline, done by java.util.Base64.
 */
package com.ibm.misc;

import java.util.Base64;

public class BASE64Encoder {
    public BASE64Encoder() {
    }

    public String encodeBuffer(byte[] data) {
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(data) + "\n";
    }
}
