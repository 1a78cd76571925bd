/*
 * Supplies random bytes to the Java security framework from a hardware random number service,
 * reached through native calls on a shared HIKM instance. Requests are served from a direct
 * ByteBuffer cache that starts empty and is refilled in place when it runs short. Requests larger
 * than the whole cache bypass it through a one-off buffer. fillBuffer splits any fill into chunks
 * no larger than maxAvailChunkSize and copies each chunk from the shared randomData scratch array
 * into the target buffer. Seeding is accepted and ignored, and seed generation always throws.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.SecureRandomSpi;

final public class SecureRandomWithCache
extends SecureRandomSpi {
    private static final long serialVersionUID = 1L;
    private static String className;
    /**
     * Return and reason codes are rewritten by every native call and read right after it, so they
     * are per-instance state shared across calls; the synchronized engineNextBytes keeps two
     * threads from interleaving on them.
     */
    private final transient hikmNativeInteger returnCode = new hikmNativeInteger(0);
    private final transient hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    private final transient hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    private final byte[] exitData = new byte[0];
    /**
     * Fixed at 1 and passed only to the large-chunk native call.
     */
    private final transient hikmNativeInteger ruleArrayCount = new hikmNativeInteger(1);
    private byte[] ruleArray;
    private final transient hikmNativeInteger reservedLen = new hikmNativeInteger(0);
    private final byte[] reserved = new byte[0];
    private static final transient HIKM MYHIKM;
    private static final HardwareCapabilities HWPROFILE;
    /**
     * Unread bytes run from position to limit; limit is set to capacity in the constructor and
     * never changed, so capacity minus remaining equals the current position.
     */
    private transient ByteBuffer cache;
    private static final int DEF_CACHE_SIZE = 14400;
    private final transient BASE64Encoder encoder = new BASE64Encoder();
    /**
     * Upper bound on the bytes requested per native call, 8192 or 8, chosen once from the hardware
     * profile.
     */
    private final int maxAvailChunkSize;
    private static Debug debug;
    /**
     * Scratch array, one chunk long, that every native call writes into before its bytes are
     * copied out.
     */
    private final byte[] randomData;
    private static final String[] lookupStrings;

    public SecureRandomWithCache() {
        String cacheSizeString;
        // 8192 when the hardware profile reports the larger generate call as supported, otherwise
        // 8; this value also selects which native call fillBuffer uses.
        this.maxAvailChunkSize = HWPROFILE.getIs4096RNGLSupported() ? 8192 : 8;
        this.randomData = new byte[this.maxAvailChunkSize];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, lookupStrings[48]);
        }
        // The cache size comes from a system property if set, otherwise DEF_CACHE_SIZE of 14400
        // bytes.
        cacheSizeString = System.getProperty(lookupStrings[16]);
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[48], lookupStrings[19] + cacheSizeString);
        }
        int cacheSize = 0;
        try {
            // A non-numeric property such as "abc" throws NumberFormatException, reported below as
            // an InternalError; "0" or "-5" parse but are rejected by the check after this block.
            cacheSize = cacheSizeString != null ? new Integer(cacheSizeString) : DEF_CACHE_SIZE;
        }
        catch (NumberFormatException e) {
            InternalError ie = new InternalError(lookupStrings[56] + cacheSizeString + lookupStrings[13] + e);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[48], ie);
                debug.exit(Debug.TYPE_FINE, className, lookupStrings[48]);
            }
            throw ie;
        }
        if (cacheSize <= 0) {
            InternalError ie = new InternalError(lookupStrings[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[48], ie);
                debug.exit(Debug.TYPE_FINE, className, lookupStrings[48]);
            }
            throw ie;
        }
        // A direct buffer keeps the cache outside the Java heap array model; its capacity is
        // fixed, so cache size cannot change after construction.
        this.cache = ByteBuffer.allocateDirect(cacheSize);
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[48], lookupStrings[37] + cacheSize);
        }
        // Setting position equal to limit leaves zero bytes remaining, so the cache starts empty
        // and the first engineNextBytes call that asks for bytes triggers a fill.
        this.cache.position(cacheSize);
        this.cache.limit(cacheSize);
        this.ruleArray = CharsetConstants.toBytes(lookupStrings[35]);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, lookupStrings[48]);
        }
    }

    public SecureRandomWithCache(byte[] seed) {
        // The seed argument is not used; construction is the same as the no-argument form.
        this();
    }

    @Override
    public synchronized void engineSetSeed(byte[] seed) {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, lookupStrings[30], seed);
        }
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[30], lookupStrings[29]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, lookupStrings[30]);
        }
    }

    @Override
    public synchronized void engineNextBytes(byte[] bytes) throws InternalError, BufferUnderflowException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, lookupStrings[18], bytes == null ? lookupStrings[57] : bytes.length, bytes);
        }
        if (bytes == null) {
            InternalError ie = new InternalError(lookupStrings[15]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[18], ie);
                debug.exit(Debug.TYPE_FINE, className, lookupStrings[18]);
            }
            throw ie;
        }
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[18], lookupStrings[51] + this.cache.remaining() + lookupStrings[31] + bytes.length + lookupStrings[33] + this.cache.position() + lookupStrings[17]);
        }
        // Fast path: enough unread bytes are cached, and get advances the position by
        // bytes.length.
        if (this.cache.remaining() >= bytes.length) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[18], lookupStrings[45] + bytes.length);
            }
            this.cache.get(bytes);
        } else if (this.cache.limit() < bytes.length) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[18], lookupStrings[4]);
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            this.fillBuffer(buffer);
            buffer.get(bytes);
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[18], lookupStrings[1]);
            }
            // Since limit equals capacity, this is the current position, i.e. the count of
            // already-consumed bytes at the front of the cache.
            int oldPos = this.cache.capacity() - this.cache.remaining();
            // fillBuffer rejects a buffer whose position is not zero, so the position must be
            // rewound before the refill.
            this.cache.position(0);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[18], lookupStrings[0] + oldPos + lookupStrings[8]);
            }
            // Refills only the consumed front region and leaves the unread tail in place. Example:
            // capacity 14400, remaining 100, request 200 gives oldPos 14300; bytes 0..14299 are
            // regenerated, fillBuffer rewinds to 0, and 14400 bytes are then available.
            this.fillBuffer(this.cache, oldPos);
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[18], lookupStrings[36]);
            }
            // After the refill remaining equals capacity, which is at least bytes.length on this
            // path, so the recursive call always takes the fast path and recursion is one level
            // deep.
            this.engineNextBytes(bytes);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, lookupStrings[18], bytes.length);
        }
    }

    /**
     * Fills the whole buffer, from position 0 to its capacity.
     */
    private void fillBuffer(ByteBuffer buffer) throws InternalError, RuntimeException {
        this.fillBuffer(buffer, buffer.capacity());
    }

    /**
     * Writes length fresh bytes into buffer starting at position 0, then rewinds the position to 0
     * so the caller reads from the start. Requires a non-null buffer with position 0 and length
     * not above capacity, otherwise throws InternalError. Only reached from the synchronized
     * engineNextBytes, which guards the shared code fields and scratch array.
     */
    private void fillBuffer(ByteBuffer buffer, int length) throws InternalError, RuntimeException {
        int remBytesNeeded;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, lookupStrings[21], buffer == null ? lookupStrings[57] : buffer.capacity(), length);
        }
        if (buffer == null) {
            InternalError ie = new InternalError(lookupStrings[22]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[21], ie);
                debug.exit(Debug.TYPE_FINE, className, lookupStrings[21]);
            }
            throw ie;
        }
        if (buffer.position() != 0) {
            InternalError ie = new InternalError(lookupStrings[28]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[21], ie);
                debug.exit(Debug.TYPE_FINE, className, lookupStrings[21]);
            }
            throw ie;
        }
        if (length > buffer.capacity()) {
            InternalError ie = new InternalError(lookupStrings[46]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[21], ie);
                debug.exit(Debug.TYPE_FINE, className, lookupStrings[21]);
            }
            throw ie;
        }
        // Ceiling division for the chunk count. Example: length 14300 with 8192-byte chunks gives
        // 1 plus a remainder of 6108, so 2 chunks; with 8-byte chunks it gives 1787 plus a
        // remainder of 4, so 1788 chunks.
        int numChunks = (remBytesNeeded = length) / this.maxAvailChunkSize;
        if (remBytesNeeded % this.maxAvailChunkSize > 0) {
            ++numChunks;
        }
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[21], lookupStrings[6] + numChunks);
        }
        hikmNativeInteger hNumReqBytes = new hikmNativeInteger(0);
        for (int i = 0; i < numChunks; ++i) {
            // Every chunk but possibly the last is full size; the last takes whatever remains,
            // such as 6108 bytes in the example above.
            if (remBytesNeeded >= this.maxAvailChunkSize) {
                hNumReqBytes.setValue(this.maxAvailChunkSize);
            } else {
                hNumReqBytes.setValue(remBytesNeeded);
            }
            // The larger chunk size selects the call that takes an explicit requested length; the
            // other call receives no length argument, and only hNumReqBytes bytes of its output
            // are copied.
            if (8192 == this.maxAvailChunkSize) {
                try {
                    if (null != debug) {
                        this.traceRngCall(lookupStrings[2], lookupStrings[21], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, hNumReqBytes, this.randomData);
                    }
                    MYHIKM.CSNBRNGLJ(this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, hNumReqBytes, this.randomData);
                    if (null != debug) {
                        this.traceRngCall(lookupStrings[44], lookupStrings[21], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArrayCount, this.ruleArray, this.reservedLen, this.reserved, hNumReqBytes, this.randomData);
                    }
                }
                catch (IllegalArgumentException iae) {
                    RuntimeException re = new RuntimeException(lookupStrings[25], iae);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[21], re);
                        debug.exit(Debug.TYPE_FINE, className, lookupStrings[21]);
                    }
                    throw re;
                }
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, className, lookupStrings[26], lookupStrings[39] + this.returnCode.getValue() + lookupStrings[7] + this.reasonCode.getValue());
                }
                // Any nonzero return code aborts the whole fill with both codes carried in the
                // exception; bytes already put in this call stay in the buffer, but the position
                // is not rewound.
                if (this.returnCode.getValue() != 0) {
                    JCECCARuntimeException e = new JCECCARuntimeException(1, lookupStrings[9], lookupStrings[55] + this.returnCode.getValue() + lookupStrings[58] + this.reasonCode.getValue(), this.returnCode.getValue(), this.reasonCode.getValue());
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[21], lookupStrings[55] + this.returnCode.getValue() + lookupStrings[58] + this.reasonCode.getValue());
                        debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[21], e);
                        debug.exit(Debug.TYPE_FINE, className, lookupStrings[21]);
                    }
                    throw e;
                }
            } else {
                try {
                    if (null != debug) {
                        this.traceRngCallBasic(lookupStrings[2], lookupStrings[21], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
                    }
                    MYHIKM.CSNBRNGJ(this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
                    if (null != debug) {
                        this.traceRngCallBasic(lookupStrings[44], lookupStrings[21], this.returnCode, this.reasonCode, this.exitDataLength, this.exitData, this.ruleArray, this.randomData);
                    }
                }
                catch (IllegalArgumentException iae) {
                    RuntimeException re = new RuntimeException(lookupStrings[24], iae);
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[21], re);
                        debug.exit(Debug.TYPE_FINE, className, lookupStrings[21]);
                    }
                    throw re;
                }
                if (debug != null) {
                    debug.text(Debug.TYPE_FINE, className, lookupStrings[26], lookupStrings[53] + this.returnCode.getValue() + lookupStrings[7] + this.reasonCode.getValue());
                }
                if (this.returnCode.getValue() != 0) {
                    JCECCARuntimeException e = new JCECCARuntimeException(1, lookupStrings[32], lookupStrings[34] + this.returnCode.getValue() + lookupStrings[58] + this.reasonCode.getValue(), this.returnCode.getValue(), this.reasonCode.getValue());
                    if (debug != null) {
                        debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[21], lookupStrings[34] + this.returnCode.getValue() + lookupStrings[58] + this.reasonCode.getValue());
                        debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[21], e);
                        debug.exit(Debug.TYPE_FINE, className, lookupStrings[21]);
                    }
                    throw e;
                }
            }
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[21], lookupStrings[52] + hNumReqBytes.getValue() + lookupStrings[50] + buffer.position() + "");
            }
            // Copies just the bytes requested this round; put advances the position, which is how
            // successive chunks land one after another.
            buffer.put(this.randomData, 0, hNumReqBytes.getValue());
            remBytesNeeded -= hNumReqBytes.getValue();
        }
        // Kept only for the exit trace; the rewind that follows is what callers depend on.
        int numFilled = buffer.position();
        buffer.position(0);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, lookupStrings[21], numFilled);
        }
    }

    @Override
    public byte[] engineGenerateSeed(int numBytes) throws UnsupportedOperationException {
        UnsupportedOperationException e = new UnsupportedOperationException(lookupStrings[42]);
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, lookupStrings[47], numBytes);
            debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[47], e);
            debug.exit(Debug.TYPE_FINE, className, lookupStrings[47]);
        }
        throw e;
    }

    /**
     * Builds one trace line for the large-chunk native call with each integer argument's current
     * value and the exit data, rule array and reserved bytes in Base64. The output array itself is
     * not written out, only the requested length. Callers invoke it only when debug is non-null.
     */
    private void traceRngCall(String functionName, String methodName, hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleArrayCount, byte[] ruleArray, hikmNativeInteger reservedLen, byte[] reserved, hikmNativeInteger outputLen, byte[] output) {
        String nl = "\n";
        String exitDataB64 = nl + this.encoder.encodeBuffer(exitData);
        String ruleArrayB64 = nl + this.encoder.encodeBuffer(ruleArray);
        String reservedB64 = nl + this.encoder.encodeBuffer(reserved);
        StringBuilder msgB = new StringBuilder();
        msgB.append(lookupStrings[11]).append(functionName).append(lookupStrings[54]).append(lookupStrings[43]).append(returnCode.getValue()).append(lookupStrings[10]).append(reasonCode.getValue()).append(lookupStrings[40]).append(exitDataLength.getValue()).append(lookupStrings[20]).append(exitDataB64).append(lookupStrings[3]).append(ruleArrayCount.getValue()).append(lookupStrings[14]).append(ruleArrayB64).append(lookupStrings[27]).append(reservedLen.getValue()).append(lookupStrings[5]).append(reservedB64).append(lookupStrings[49]).append(outputLen.getValue()).append(nl);
        debug.text(Debug.TYPE_FINEST, className, methodName, msgB.toString());
    }

    /**
     * Same tracing as traceRngCall for the small-chunk call, which has no rule array count,
     * reserved area or length, so those fields are absent and the output bytes are not written
     * out.
     */
    private void traceRngCallBasic(String functionName, String methodName, hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger exitDataLength, byte[] exitData, byte[] ruleArray, byte[] outputBytes) {
        String nl = "\n";
        String exitDataB64 = nl + this.encoder.encodeBuffer(exitData);
        String ruleArrayB64 = nl + this.encoder.encodeBuffer(ruleArray);
        StringBuilder msgB = new StringBuilder();
        msgB.append(lookupStrings[38]).append(functionName).append(lookupStrings[54]).append(lookupStrings[43]).append(returnCode.getValue()).append(lookupStrings[10]).append(reasonCode.getValue()).append(lookupStrings[40]).append(exitDataLength.getValue()).append(lookupStrings[20]).append(exitDataB64).append(lookupStrings[14]).append(ruleArrayB64).append(nl);
        debug.text(Debug.TYPE_FINEST, className, methodName, msgB.toString());
    }

    static {
        // Builds the lookup string table from two packed, masked sources of length-prefixed chunks.
        String[] decoded = new String[60];
        // Every slot starts as an empty string, so an index that no chunk reaches holds "" rather
        // than null.
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first chunk length is preset here; each later length is read from the packed text at
        // the character just before its chunk.
        char chunkLength = '\t';
        int offset = -1;
        int key = 226;
        boolean secondPart = false;
        while (true) {
            if (!packed.isEmpty()) {
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            char[] chars = chunk.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 88;
                        break;
                    }
                    case 1: {
                        mask = 65;
                        break;
                    }
                    case 2: {
                        mask = 55;
                        break;
                    }
                    case 3: {
                        mask = 47;
                        break;
                    }
                    case 4: {
                        mask = 160;
                        break;
                    }
                    case 5: {
                        mask = 193;
                        break;
                    }
                    default: {
                        mask = 236;
                    }
                }
                // Each character is XORed with the source key combined with one of seven masks,
                // picked by the character's position modulo 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk just taken; while characters remain, the character there gives
            // the next chunk's length and the loop's offset++ steps over it.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            }
            // The loop runs over two sources in turn, switching to the second source's key and
            // starting length, and stops after the second is consumed.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\f';
            offset = -1;
            key = 140;
            secondPart = true;
        }
        // The table must be assigned before the lines below, which index into it for the debug
        // component name and the class name used in trace calls.
        lookupStrings = decoded;
        debug = Debug.getInstance(SecureRandomWithCache.lookupStrings[59]);
        className = SecureRandomWithCache.lookupStrings[23];
        MYHIKM = new HIKM();
        HWPROFILE = new HardwareCapabilities();
    }
}
