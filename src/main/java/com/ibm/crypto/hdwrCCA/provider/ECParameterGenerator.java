/*
 * Serves as the provider's engine for elliptic-curve algorithm parameters, built for the
 * AlgorithmParameterGenerator framework. Either engineInit chooses a spec (looked up from a key
 * size or passed in directly) and at once builds an AlgorithmParameters object through
 * initParameters, so a bad spec fails at init rather than later. engineGenerateParameters returns
 * that cached object, building one from the default family's 256-bit curve if no init succeeded.
 * Messages, the provider name and the debug names come from a string table that the static
 * initializer fills before any instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECParameterGenerator extends AlgorithmParameterGeneratorSpi {
    /**
     * The spec chosen by the last engineInit; it is reset to null when building parameters from it
     * fails, so a later generate call falls back to the default curve.
     */
    private AlgorithmParameterSpec paramSpec = null;
    /**
     * Cached result handed out by engineGenerateParameters; each engineInit clears it first so a
     * stale result from an earlier spec is never returned.
     */
    private AlgorithmParameters params = null;
    /**
     * Tracing is on only when this is non-null; each method reads it into a local once per check.
     */
    private static Debug debug;
    private static String debugName;

    /**
     * Table filled by the static initializer; messages, the algorithm and provider names for
     * getInstance, and the debug names are all looked up by index here.
     */
    private static final String[] strings;

    public ECParameterGenerator() {
        super();
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        Debug dbg = debug;
        if (dbg != null) {
            dbg.entry(Debug.TYPE_FINE, debugName, strings[13], keysize, random);
        }

        params = null;
        // Maps a key size to a named-curve spec; null means no curve matches that size.
        paramSpec = ECNamedCurve.getSpecForKeySize(keysize);
        if (paramSpec == null) {
            InvalidParameterException ex = new InvalidParameterException(strings[2]);
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[13], ex);
                dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[13]);
            }
            throw ex;
        }
        try {
            // Builds the parameters now so that an unusable spec is reported from init.
            initParameters();
        } catch (InvalidAlgorithmParameterException e) {
            paramSpec = null;
            // This SPI overload cannot throw a checked exception, so the failure is rethrown as
            // the unchecked InvalidParameterException, with the key size appended to the message.
            InvalidParameterException ex = new InvalidParameterException(strings[8].concat(String.valueOf(keysize)));
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[13], e);
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[13], ex);
                dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[13]);
            }
            throw ex;
        }
        Debug dbgLocal = debug;
        if (dbgLocal != null) {
            dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[13]);
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
        Debug dbg = debug;
        if (dbg != null) {
            dbg.entry(Debug.TYPE_FINE, debugName, strings[13], genParamSpec, random);
        }

        params = null;
        // The caller's spec is stored as given; it is only checked by trying to initialise
        // parameters from it below.
        paramSpec = genParamSpec;

        if (paramSpec == null) {
            NullPointerException ex = new NullPointerException(strings[12]);
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[13], ex);
                dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[13]);
            }
            throw ex;
        }

        try {
            initParameters();
        } catch (InvalidAlgorithmParameterException e) {
            paramSpec = null;
            // The original failure is kept as the cause so the caller sees why the spec was
            // rejected.
            InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(strings[11], e);
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[13], e);
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[13], ex);
                dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[13]);
            }
            throw ex;
        }

        Debug dbgLocal = debug;
        if (dbgLocal != null) {
            dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[13]);
        }
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        Debug dbg = debug;
        if (dbg != null) {
            dbg.entry(Debug.TYPE_FINE, debugName, strings[15]);
        }

        // Parameters are built here only if no init has cached any, which covers a generator that
        // was never initialised or whose last init failed.
        if (params == null) {
            try {
                initParameters();
            } catch (InvalidAlgorithmParameterException e) {
                // engineGenerateParameters declares no checked exceptions, so a failure becomes an
                // unchecked RuntimeException.
                RuntimeException ex = new RuntimeException(strings[9], e);
                Debug dbgLocal = debug;
                if (dbgLocal != null) {
                    dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[15], e);
                    dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[15], ex);
                    dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[15]);
                }
                throw ex;
            }
        }
        Debug dbgLocal = debug;
        if (dbgLocal != null) {
            dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[15], params);
        }
        return params;
    }

    private void initParameters() throws InvalidAlgorithmParameterException {
        Debug dbg = debug;
        if (dbg != null) {
            dbg.entry(Debug.TYPE_FINE, debugName, strings[10]);
        }

        AlgorithmParameterSpec spec;
        if (paramSpec != null) {
            spec = paramSpec;
        } else {
            // Without a chosen spec, the default family's 256-bit curve is used.
            spec = ECNamedCurve.specFor(ECNamedCurve.defaultFamily, 256);
        }

        try {
            // Both the algorithm and the provider are named explicitly, so a missing provider
            // raises NoSuchProviderException instead of falling back to another provider.
            AlgorithmParameters myParams = AlgorithmParameters.getInstance(strings[1], strings[5]);
            myParams.init(spec);
            // Assigned only after init succeeds, so params never holds a half-initialised object.
            params = myParams;
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.text(Debug.TYPE_PUBLIC, debugName, strings[10], strings[4] + params);
            }
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm or provider is a setup fault rather than a bad spec, so it
            // surfaces as an unchecked exception, not as InvalidAlgorithmParameterException.
            params = null;
            RuntimeException ex = new RuntimeException(strings[7], e);
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[10], e);
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[10], ex);
                dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[10]);
            }
            throw ex;
        } catch (NoSuchProviderException e) {
            params = null;
            RuntimeException ex = new RuntimeException(strings[0], e);
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[10], e);
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[10], ex);
                dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[10]);
            }
            throw ex;
        } catch (InvalidParameterSpecException e) {
            params = null;
            // Only a rejected spec maps to InvalidAlgorithmParameterException; the engineInit and
            // generate callers catch this type and rewrap it.
            InvalidAlgorithmParameterException ex = new InvalidAlgorithmParameterException(e.getMessage(), e);
            Debug dbgLocal = debug;
            if (dbgLocal != null) {
                dbgLocal.text(Debug.TYPE_PUBLIC, debugName, strings[10], strings[3]);
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[10], e);
                dbgLocal.exception(Debug.TYPE_PUBLIC, debugName, strings[10], ex);
                dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[10]);
            }
            throw ex;
        }

        Debug dbgLocal = debug;
        if (dbgLocal != null) {
            dbgLocal.exit(Debug.TYPE_FINE, debugName, strings[10]);
        }
    }

    static {
        // Unpacks the string table: length-prefixed chunks, each XOR-masked with a key and a 7-entry cycle.
        String[] out = new String[16];
        // Pre-filling with empty strings means any slot no chunk reaches still holds a string
        // rather than null.
        java.util.Arrays.fill(out, "");
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first chunk's length is fixed here; every later length is read from the character
        // just before its chunk.
        int chunkLength = 37;
        // Starts at -1 so that the increment at the top of the loop lands on 0 for the first
        // chunk.
        int index = -1;
        int key = 161;
        boolean secondPart = false;

        while (true) {
            index++;
            // A part with no packed text is skipped entirely, and the loop then moves on to the
            // second part or ends.
            if (!packed.isEmpty()) {
            String chunk = packed.substring(index, index + chunkLength);
            char[] arr = chunk.toCharArray();
            int n = 0;
            do {
                int mask;
                // The mask cycles every seven characters, so characters 0 and 7 use the same mask;
                // each one is further XORed with the current part's key.
                switch (n % 7) {
                    case 0:
                        mask = 40;
                        break;
                    case 1:
                        mask = 6;
                        break;
                    case 2:
                        mask = 230;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 164;
                        break;
                    case 5:
                        mask = 160;
                        break;
                    default:
                        mask = 138;
                        break;
                }
                arr[n] = (char) (arr[n] ^ (key ^ mask));
                n++;
            } while (n < arr.length);
            // Chunks are stored in the order they appear, the first part's chunks before the
            // second part's.
            out[count++] = new String(arr).intern();
            }

            // Moves to the length character after the chunk; for example, a first chunk at 0..37
            // leaves index at 37, that character gives the next length, and the increment at the
            // loop top starts the next chunk at 38.
            index += chunkLength;
            if (index < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            // The second part runs with its own starting length of 52 and key 103; the loop ends
            // once that part is used up.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 52;
            index = -1;
            key = 103;
            secondPart = true;
        }

        strings = out;
        // The debug instance is created only after the table is filled, because its name comes
        // from the table.
        debug = Debug.getInstance(strings[6]);
        debugName = strings[14];
    }
}
