/*
 * Maps between key sizes, curve names, dotted object identifiers and ECParameterSpec for three
 * curves held in parallel arrays. Lookups find an index and read the other arrays. spec(i) builds
 * each ECParameterSpec from SunEC on first use and caches it. A caller's spec is recognized by
 * curve, generator, order and cofactor, whatever it is called. Unknown sizes, names or specs give
 * null or -1 rather than an exception.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * The named elliptic curves the hardware supports: the NIST prime curves, by key size, name and
 * object identifier. Their domain parameters are the JDK's own (SunEC).
 */
public final class ECNamedCurve {
    /** The curve families. */
    public enum CurveType { NISTPRIME }

    /**
     * The only family; getCurveType and specFor know no other.
     */
    static final CurveType defaultFamily = CurveType.NISTPRIME;

    /**
     * Index i of SIZES, NAMES and OIDS must describe the same curve, so an entry added to one
     * array needs matching entries in the others.
     */
    private static final int[] SIZES = {256, 384, 521};
    private static final String[] NAMES = {"secp256r1", "secp384r1", "secp521r1"};
    private static final String[] OIDS = {"1.2.840.10045.3.1.7", "1.3.132.0.34", "1.3.132.0.35"};
    /**
     * Filled lazily by spec(i), and only while holding its lock.
     */
    private static final ECParameterSpec[] specs = new ECParameterSpec[SIZES.length];

    private ECNamedCurve() {
    }

    static boolean isSupportedKeySize(int keySize) {
        return indexOfSize(keySize) >= 0;
    }

    /**
     * Null for any size other than 256, 384 or 521, since indexOfSize gives -1 and spec(-1)
     * returns null.
     */
    static ECParameterSpec getSpecForKeySize(int keySize) {
        return spec(indexOfSize(keySize));
    }

    static String getNameForKeySize(int keySize) {
        int i = indexOfSize(keySize);
        return i < 0 ? null : NAMES[i];
    }

    static String getNameForSpec(ECParameterSpec spec) {
        int i = indexOfSpec(spec);
        return i < 0 ? null : NAMES[i];
    }

    /** The parameters of the curve with this name or dotted object identifier; null if none. */
    static ECParameterSpec getSpecForName(String nameOrOid) {
        // Names match case-insensitively and identifiers exactly, so SECP384R1 and 1.3.132.0.34
        // both give the secp384r1 parameters.
        return spec(indexOfName(nameOrOid));
    }

    static CurveType getCurveType(String nameOrOid) {
        // NISTPRIME for any known name or identifier, null otherwise.
        return indexOfName(nameOrOid) < 0 ? null : CurveType.NISTPRIME;
    }

    /** The key size of the named curve; -1 if the name is unknown. */
    static int getKeyLength(String nameOrOid) {
        int i = indexOfName(nameOrOid);
        return i < 0 ? -1 : SIZES[i];
    }

    static ECParameterSpec specFor(CurveType type, int keySize) {
        // Only NISTPRIME yields parameters; any other type gives null.
        return type == CurveType.NISTPRIME ? getSpecForKeySize(keySize) : null;
    }

    /**
     * Splits the dotted string into integer components for ObjectIdentifier, and an IOException
     * from it becomes an unchecked ProviderException. Null when the spec matches no curve.
     */
    static ObjectIdentifier lookupOid(ECParameterSpec spec) {
        int i = indexOfSpec(spec);
        if (i < 0) {
            return null;
        }
        String[] parts = OIDS[i].split("\\.");
        int[] components = new int[parts.length];
        for (int j = 0; j < parts.length; j++) {
            components[j] = Integer.parseInt(parts[j]);
        }
        try {
            return new ObjectIdentifier(components);
        } catch (IOException e) {
            throw new ProviderException(e);
        }
    }

    /** The DER encoding of the object identifier (the namedCurve form of the EC parameters). */
    static byte[] encodeOid(ObjectIdentifier oid) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOID(oid);
        return out.toByteArray();
    }

    private static int indexOfSize(int keySize) {
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] == keySize) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfName(String nameOrOid) {
        // A null name gives -1 without comparing, because the null test is part of the loop
        // condition.
        for (int i = 0; nameOrOid != null && i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(nameOrOid) || OIDS[i].equals(nameOrOid)) {
                return i;
            }
        }
        return -1;
    }

    /** The catalogue curve with the same field, coefficients, generator, order and cofactor. */
    private static int indexOfSpec(ECParameterSpec spec) {
        // Each step calls spec(i), so matching one spec may build all three cached specs from
        // SunEC; a null spec gives -1.
        for (int i = 0; spec != null && i < SIZES.length; i++) {
            ECParameterSpec known = spec(i);
            if (known.getCurve().equals(spec.getCurve()) && known.getGenerator().equals(spec.getGenerator())
                    && known.getOrder().equals(spec.getOrder()) && known.getCofactor() == spec.getCofactor()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Synchronized on the class, so concurrent first calls build each spec once and never read a
     * half-set slot. A missing SunEC provider or curve throws ProviderException.
     */
    private static synchronized ECParameterSpec spec(int i) {
        if (i < 0) {
            return null;
        }
        if (specs[i] == null) {
            try {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
                // The curve is requested by NAMES[i], so the name, not the identifier or size,
                // decides which parameters are loaded.
                parameters.init(new ECGenParameterSpec(NAMES[i]));
                specs[i] = parameters.getParameterSpec(ECParameterSpec.class);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
        return specs[i];
    }
}
