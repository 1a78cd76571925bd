/*
 * Wraps and unwraps DES and DESede keys under a DESede key-encrypting key by passing encoded key
 * bytes to SymmetricKeyUtils. One of the three engineInit overloads must run first. It checks the
 * key and any CCAAlgorithmParameterSpec, records WRAP or UNWRAP state, and stores the KEK along
 * with the key type, label, noCvKEK flag and usage taken from the spec. engineWrap and
 * engineUnwrap then read that shared state. Unwrap chooses a CCA key type from the usage, may
 * build a control vector, and rebuilds a DESKey or DESedeKey, which it can also store in CKDS.
 * Output size is reported as a fixed 64 bytes, and unwrap accepts only that length.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Instances hold state between calls. Every successful engineInit resets key, keyType, label,
 * noCvKEK and keyUsage before applying a new spec, so settings from an earlier init never leak
 * into a later one.
 */
public final class DESedeKeyWrap extends SymmetricKeyWrap {

	/**
	 * Stays null unless Debug.getInstance in the static block returns an instance; every tracing
	 * call in the class is guarded by a null check on it.
	 */
	private static Debug debug;
	private static String debugClass;
	
	/**
	 * Gates the operations: it remains UNINITIALIZED until an engineInit overload accepts a
	 * DESedeKey, so calling wrap or unwrap before init throws IllegalStateException.
	 */
	private CipherState state = CipherState.UNINITIALIZED;
	/**
	 * The key-encrypting key; after a successful init it is always a DESedeKey, and its encoded
	 * bytes are passed as the KEK to wrapKey and unwrapKey.
	 */
	private Key key = null;
	/**
	 * Only the CKDS value changes behaviour: engineUnwrap then stores the unwrapped key in CKDS
	 * instead of returning the clear-key object.
	 */
	private SymmetricKeyConstants.KeyType keyType = DEFAULT_KEY_TYPE;
	/**
	 * Passed to storeInCkds when keyType is CKDS; stays null unless a spec supplies it.
	 */
	private String label = null;
	/**
	 * When true, engineUnwrap generates a control vector for unwrapKey; validateSpec allows it
	 * only in unwrap mode with an importer or exporter usage.
	 */
	private boolean noCvKEK = false;
	/**
	 * Selects the CCA key type string in engineUnwrap; it is ignored by engineWrap.
	 */
	private SymmetricKeyConstants.KeyUsage keyUsage = null;
	
	/**
	 * The 8-byte DES block size, reported unchanged by engineGetBlockSize.
	 */
	private static final int BLOCK_SIZE = 8;
	// Wrapped data output length (in bytes)
	private static final int WRAPPED_LENGTH = 64;
		
	public DESedeKeyWrap() {
		super();
		
		if (debug != null) debug.entry(Debug.TYPE_FINE, debugClass, strings[21]);
		
		// Provider initialization runs before the authorization check, so the check sees an
		// initialized provider; an unauthorized class fails here with SecurityException and no
		// instance is ever usable.
		IBMJCECCA.ensureInitialized();
		
		if (!IBMJCECCA.isAuthorized(getClass())) {
			final SecurityException se = new SecurityException(strings[19]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[21], se);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[21]);
			}
			throw se;
		}
		
		if (debug != null) debug.exit(Debug.TYPE_FINE, debugClass, strings[21]);
	}
	
	@Override
	protected int engineGetBlockSize() {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, strings[24]);
			debug.exit(Debug.TYPE_FINE, debugClass, strings[24], BLOCK_SIZE);
		}
		
		return BLOCK_SIZE;
	}
	
	@Override
	protected int engineGetOutputSize(int inputLen) {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, strings[15], inputLen);
			debug.exit(Debug.TYPE_FINE, debugClass, strings[15], WRAPPED_LENGTH);
		}
		
		return WRAPPED_LENGTH;
	}
	
	@Override
	protected int engineGetKeySize(Key key) {
		if (debug != null) debug.entry(Debug.TYPE_FINE, debugClass, strings[26], key);
			
		int maxLength = 128;
		
		try {
			maxLength = Cipher.getMaxAllowedKeyLength(strings[27]);
		} catch (final NoSuchAlgorithmException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[26], e);
			}
		}
		
		if (debug != null) debug.exit(Debug.TYPE_FINE, debugClass, strings[26], maxLength);
		
		return maxLength;
	}
	
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, strings[1], new Object[] {opmode, key, random});
		}
		
		try {
			checkParameters(opmode, key, null, random);
		} catch (final InvalidAlgorithmParameterException e) {
			// ignored: no parameters were passed
		} 

		if (key instanceof DESedeKey) {
			state = (opmode == Cipher.WRAP_MODE)?CipherState.WRAP:CipherState.UNWRAP;
			this.key = key;
			// Defaults are restored so that re-initializing without a spec drops any label, usage
			// or noCvKEK set by an earlier spec-based init.
			this.keyType = DEFAULT_KEY_TYPE;
			this.label = null;
			this.noCvKEK = false;
			this.keyUsage = null;
		} else {
			final InvalidKeyException ike = new InvalidKeyException(strings[29]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[1], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[1]);
			}
			throw ike;
		}
		
		if (debug != null) debug.exit(Debug.TYPE_FINE, debugClass, strings[1]);
	}
	
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, strings[1], new Object[] {opmode, key, params, random});
		}
		
		// checkParameters runs before validateSpec, and validateSpec runs only for a non-null
		// spec, so with a null spec the defaults below apply.
		checkParameters(opmode, key, params, random);
		if(null != params) {
			validateSpec(opmode,key,params);
		}
		
		if (key instanceof DESedeKey) {
			state = (opmode == Cipher.WRAP_MODE)? CipherState.WRAP : CipherState.UNWRAP;
                        this.key = key;
                        this.keyType = DEFAULT_KEY_TYPE;
                        this.label = null;
                        this.noCvKEK = false;
                        this.keyUsage = null;

			// A non-null params value reaching this line has already passed the same cast inside
			// validateSpec.
			CCAAlgorithmParameterSpec paramSpec = (CCAAlgorithmParameterSpec)params;
		
			if (null != paramSpec) {
				// An unrecognized hardware type maps to DEFAULT_KEY_TYPE rather than failing.
				this.keyType = SymmetricKeyConstants.KeyType.fromHwType(paramSpec.getHwType(), DEFAULT_KEY_TYPE);
				this.label = paramSpec.getLabel();
				this.noCvKEK = paramSpec.getNoCvKEK();
				this.keyUsage = paramSpec.getKeyUsage();
			}
		} else {
			final InvalidKeyException ike = new InvalidKeyException(strings[29]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[1], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[1]);
			}
			throw ike;
		}
		
		if (debug != null) debug.exit(Debug.TYPE_FINE, debugClass, strings[1]);
	}

	
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, strings[1], new Object[] {opmode, key, params, random});
		}
		
		CCAAlgorithmParameterSpec paramSpec = null;
		
		if (params != null) {
			try {
				paramSpec = params.getParameterSpec(CCAAlgorithmParameterSpec.class);
			} catch (final InvalidParameterSpecException e) {
				final InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException(strings[38], e);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[1], iape);
					debug.exit(Debug.TYPE_FINE, debugClass, strings[1]);
				}
				throw iape;
			}
		}
		
		checkParameters(opmode, key, paramSpec, random);
		if(null != paramSpec) {
			validateSpec(opmode,key,paramSpec);
		}
		
		if (key instanceof DESedeKey) {
			state = (opmode == Cipher.WRAP_MODE)? CipherState.WRAP : CipherState.UNWRAP;
                        this.key = key;
                        this.keyType = DEFAULT_KEY_TYPE;
                        this.label = null;
                        this.noCvKEK = false;
                        this.keyUsage = null;
			
			if (paramSpec != null) {
				this.keyType = SymmetricKeyConstants.KeyType.fromHwType(paramSpec.getHwType(), DEFAULT_KEY_TYPE);
				this.label = paramSpec.getLabel();
				this.noCvKEK = paramSpec.getNoCvKEK();
				this.keyUsage = paramSpec.getKeyUsage();
			};
		} else {
			final InvalidKeyException ike = new InvalidKeyException(strings[29]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[1], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[1]);
			}
			throw ike;
		}
		
		if (debug != null) debug.exit(Debug.TYPE_FINE, debugClass, strings[1]);
	}
	
	/**
	 * Enforces spec rules before any state changes. All rejections throw
	 * InvalidParameterException, which is unchecked. Example: noCvKEK true, UNWRAP_MODE and usage
	 * OP_DATA passes the mode and null checks, then fails the importer/exporter check.
	 */
	private void validateSpec(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
			if (debug != null) debug.entry(Debug.TYPE_FINE, debugClass, strings[40]);
			
			CCAAlgorithmParameterSpec paramSpec = (CCAAlgorithmParameterSpec)params;
			boolean noCvKEK = paramSpec.getNoCvKEK();
			SymmetricKeyConstants.KeyUsage keyUsage = paramSpec.getKeyUsage();
			
                        // With noCvKEK set, four checks run in order: the mode must be unwrap, the
                        // usage must be non-null, the usage must be importer or exporter, and the
                        // hardware type must equal CKDS.
                        if(false != noCvKEK) {
                                // noCvKEK is only allowed for unwrap mode
                                if(opmode != Cipher.UNWRAP_MODE) {
                                        final InvalidParameterException ipe = new InvalidParameterException(strings[12]);
                                        if (debug != null) {
                                                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[40], ipe);
                                                debug.exit(Debug.TYPE_FINE, debugClass, strings[40]);
                                        }
                                        throw ipe;
                                }

                                // with noCvKEK, the keyUsage must not be null
                                if(null == keyUsage) {
                                        final InvalidParameterException ipe = new InvalidParameterException(strings[30]);
                                        if (debug != null) {
                                                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[40], ipe);
                                                debug.exit(Debug.TYPE_FINE, debugClass, strings[40]);
                                        }
                                        throw ipe;										
                                }

                                // keyUsage must be importer or exporter
                                if(keyUsage != SymmetricKeyConstants.KeyUsage.OP_IMPORTER && keyUsage != SymmetricKeyConstants.KeyUsage.OP_EXPORTER) {
                                        final InvalidParameterException ipe = new InvalidParameterException(strings[28]);
                                        if (debug != null) {
                                                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[40], ipe);
                                                debug.exit(Debug.TYPE_FINE, debugClass, strings[40]);
                                        }
                                        throw ipe;
                                }
                                // noCvKEK with hwType is not expected
                                if(paramSpec.getHwType() != CCAAlgorithmParameterSpec.CKDS) {
                                        final InvalidParameterException ipe = new InvalidParameterException(strings[11]);
                                        if (debug != null) {
                                                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[40], ipe);
                                                debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[40]);
                                        }
                                        throw ipe;
                                }
                        } else { // with CV
                            // With a control vector, only unwrap mode restricts usage, and a null
                            // usage is accepted; in wrap mode any usage passes.
                            if(opmode == Cipher.UNWRAP_MODE) {
                                if (null != keyUsage) {
                                    if(!SymmetricKeyConstants.KeyUsage.getAllowedUsages().contains(keyUsage)) {
                                        final InvalidParameterException ipe =
                                                new InvalidParameterException(strings[4]);
                                        if (debug != null) {
                                                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[40], ipe);
                                                debug.exit(Debug.TYPE_FINE, debugClass, strings[40]);
                                        }
                                        throw ipe;
                                    }
                                }
                            }
                        }

        if (debug != null) debug.exit(Debug.TYPE_FINE, debugClass, strings[40]);
    }

	@Override
	protected byte[] engineWrap(Key key) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, strings[22], key);
		}

		byte[] ret = null;

		// Checks run in a fixed order: null key, then key class, then key format, then state. A
		// null target therefore gives NullPointerException even on an uninitialized cipher.
		if (key == null) {
			final NullPointerException npe = new NullPointerException(strings[6]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[22], npe);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[22]);
			}
			throw npe;
		} else if (!(key instanceof DESKey) && !(key instanceof DESedeKey)) {
			//target key isn't a DES or DESede key
			final InvalidKeyException ike = new InvalidKeyException(strings[32]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[22], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[22]);
			}
			throw ike;
		} else if (key.getFormat().equals(strings[8])) {
			//target key's format is not supported
			final InvalidKeyException ike = new InvalidKeyException(strings[36]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[22], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[22]);
			}
			throw ike;
		} else if (state != CipherState.WRAP) {
			//cipher is in the wrong state
			final IllegalStateException ise = new IllegalStateException(strings[14]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[22], ise);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[22]);
			}
			throw ise;
		}

		// Wrapping always uses the default CCA key type; keyUsage from the spec is not consulted
		// here.
		String ccaKeyType = strings[3];
		byte[] ckdsKEK = this.key.getEncoded();
		byte[] keyToWrap = key.getEncoded();
		
		// Both byte arrays are converted together so that the KEK and the target reach wrapKey in
		// the same internal format.
		if (CharsetConstants.isConversionRequired()) {
			ckdsKEK = CharsetConstants.toInternalFormat(ckdsKEK);
			keyToWrap = CharsetConstants.toInternalFormat(keyToWrap);
		}
		
		ret = SymmetricKeyUtils.wrapKey(ccaKeyType, keyToWrap, ckdsKEK);

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugClass, strings[22], ret);
		}

		return ret;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, debugClass, strings[33], new Object[] {wrappedKey, wrappedKeyAlgorithm, wrappedKeyType});
		}

		SecretKey key = null;

		// Validation order is null input, algorithm name, key type, exact 64-byte length, then
		// state, so a malformed input is reported before a wrong-state error. Only four algorithm
		// names pass, compared case-insensitively.
		if (wrappedKey == null) {
			//wrappedKey is null
			final NullPointerException npe = new NullPointerException(strings[16]);
			if (debug != null) {
			debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[33], npe);
			debug.exit(Debug.TYPE_FINE, debugClass, strings[33]);
			}
			throw npe;
		} else if (!strings[35].equalsIgnoreCase(wrappedKeyAlgorithm)
				&& !strings[27].equalsIgnoreCase(wrappedKeyAlgorithm)
				&& !strings[2].equalsIgnoreCase(wrappedKeyAlgorithm)
				&& !strings[9].equalsIgnoreCase(wrappedKeyAlgorithm)) {
			//wrappedKeyAlgorithm isn't supported
			final InvalidKeyException ike = new InvalidKeyException(strings[7]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[33], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[33]);
			}
			throw ike;
		} else if (wrappedKeyType != Cipher.SECRET_KEY) {
			//wrappedKeyType isn't Cipher.SECRET_KEY
			final InvalidKeyException ike = new InvalidKeyException(strings[41]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[33], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[33]);
			}
			throw ike;
		} else if (wrappedKey.length != WRAPPED_LENGTH) {
			final InvalidKeyException ike = new InvalidKeyException(strings[18]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[33], ike);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[33]);
			}
			throw ike;
		} else if (state != CipherState.UNWRAP) {
			//cipher is in the wrong state
			final IllegalStateException ise = new IllegalStateException(strings[0]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[33], ise);
				debug.exit(Debug.TYPE_FINE, debugClass, strings[33]);
			}
			throw ise;
		}

		// A null usage, or one without a case below, keeps the default CCA key type.
		String ccaKeyType = strings[3];
		
		if (null != keyUsage) {
			switch (keyUsage) {
			case OP_IMPORTER:
				ccaKeyType = strings[37];
				break;
			case OP_EXPORTER:
				ccaKeyType = strings[17];
				break;
			case OP_DATA:
				ccaKeyType = strings[31];
				break;
			case OP_CIPHER:
				ccaKeyType = strings[39];
				break;
			default:
				break;
			}
		}

		// This stays null unless noCvKEK is set, and unwrapKey receives it either way. Because
		// validateSpec limits noCvKEK to importer or exporter usage, ccaKeyType here is then
		// strings[37] or strings[17].
		byte[] controlVector = null;
		if (true == this.noCvKEK) {
			if (null != debug) {
				debug.text(Debug.TYPE_FINE, debugClass, strings[33], strings[34]);
			}

			controlVector = SymmetricKeyUtils.generateControlVector(ccaKeyType, Cipher.UNWRAP_MODE, strings[5]);
		}

		// Only the KEK is converted; the wrapped bytes are passed to unwrapKey exactly as
		// received.
		byte[] ckdsKEK = this.key.getEncoded();
		if (CharsetConstants.isConversionRequired()) {
			ckdsKEK = CharsetConstants.toInternalFormat(ckdsKEK);
		}

		final byte[] keyBytes = SymmetricKeyUtils.unwrapKey(ccaKeyType, wrappedKey, ckdsKEK, controlVector);

		// Applies only to cipher or data usage combined with one of the three non-DES algorithm
		// names. Example: if bytes 24 through 31 are all 0, allZero is true and a
		// JCECCARuntimeException is thrown before any key object is built.
		if (keyUsage == SymmetricKeyConstants.KeyUsage.OP_CIPHER || keyUsage == SymmetricKeyConstants.KeyUsage.OP_DATA) {
			if (strings[27].equalsIgnoreCase(wrappedKeyAlgorithm) ||
				strings[2].equalsIgnoreCase(wrappedKeyAlgorithm) ||
				strings[9].equalsIgnoreCase(wrappedKeyAlgorithm)) {
				
				// bytes 24 to 31 of the unwrapped key must not all be zero
				boolean allZero = IntStream.rangeClosed(24, 31).map(n -> keyBytes[n]).allMatch(n -> n == 0);
				if (allZero) {
					final JCECCARuntimeException jcce = new JCECCARuntimeException(1,
							strings[13],
							strings[20], 0, 0);
					if (debug != null) {
						debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[33], jcce);
						debug.exit(Debug.TYPE_FINE, debugClass, strings[33]);
					}

					throw jcce;
				}
			}				
		}

		// A strings[35] algorithm yields a DESKey; the other three accepted names yield a
		// DESedeKey.
		if (strings[35].equalsIgnoreCase(wrappedKeyAlgorithm)) {
			try {
				key = new DESKey(strings[23], keyBytes);
				
				// For CKDS, the clear key is stored under the label and replaced by the key
				// rebuilt from the returned CKDS entry.
				if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
					key = DESKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(key, this.label));
				}
				
			} finally {
				//Erase the clear key from memory.
				Arrays.fill(keyBytes, (byte)0);
			}
		} else {
			try {			
				key = new DESedeKey(strings[23], keyBytes);
				
				if (this.keyType == SymmetricKeyConstants.KeyType.CKDS) {
					key = DESedeKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(key, this.label));
				}
			} finally {
				//Erase the clear key from memory.
				Arrays.fill(keyBytes, (byte)0);
			}
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, debugClass, strings[33], key);
		}

		return key;

	}
	
	/**
	 * Filled once in the static block; exception messages, debug method names and algorithm names
	 * throughout the class are read from it by index.
	 */
	private static final String[] strings;
	
	// Decodes the string table at class initialization
        static {
            // All 42 slots start as empty strings, so any index the loop does not reach reads as
            // empty rather than null.
            String[] decoded = new String[42];
            java.util.Arrays.fill(decoded, "");
            int index = 0;
            String str = "";
            int strLen = "".length();
            char partLen = '0';
            int offset = -1;
            int mode = 191;
            boolean lastPart = false;
            // Each pass takes partLen characters from str at offset, transforms them, interns the
            // result and stores it in the next slot. The next segment length is then read from the
            // character just after that segment.
            for(;;) {
                offset++;
                if (str.isEmpty()) break;
                char[] chars = str.substring(offset, offset + partLen).toCharArray();
                int cc = 0;
                do {
                    int mask;
                    // The mask depends on the position modulo 7, so positions 0, 7 and 14 share
                    // one mask. Example: cc 9 gives 9 % 7 = 2, mask 163, and the character is
                    // XORed with mode ^ 163.
                    switch (cc % 7) {
                        case 0: {
                            mask = 184;
                            break;
                        }
                        case 1: {
                            mask = 153;
                            break;
                        }
                        case 2: {
                            mask = 163;
                            break;
                        }
                        case 3: {
                            mask = 95;
                            break;
                        }
                        case 4: {
                            mask = 27;
                            break;
                        }
                        case 5: {
                            mask = 141;
                            break;
                        }
                        default: {
                            mask = 41;
                            break;
                        }
                    }
                    chars[cc] = (char)(chars[cc] ^ (mode ^ mask));
                    ++cc;
                } while (cc < chars.length);
                decoded[index++] = new String(chars).intern();
                // Once the current source is used up, the loop switches a single time to a second
                // source with a new mode and lastPart set; reaching the end of that source ends
                // the loop.
                if ((offset += partLen) < strLen) {
                    partLen = str.charAt(offset);
                } else if (!lastPart) {
                    str = "";
                    strLen = "".length();
                    partLen = '\u0015';
                    offset = -1;
                    mode = 71;
                    lastPart = true;
                } else {
                    break;
                }
            }
            strings = decoded;
            // These are assigned only after strings is complete, because both read from the table.
            debug = Debug.getInstance(strings[10]);
            debugClass = strings[25];
        }
			
}
