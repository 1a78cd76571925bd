/*
 * Generates DSA domain parameters (p, q, g) for the JCA AlgorithmParameterGenerator service, or
 * wraps caller-supplied parameters. engineInit(spec) wraps the spec in params right away, while
 * engineInit(keysize) clears params so the next engineGenerateParameters call searches for new
 * ones. That search derives a 160-bit prime q from a random seed and its digest, builds candidate
 * p values from digests of offsets past the seed, and then picks a generator g. The result is
 * cached in params and returned again until the next engineInit.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi {

	/**
	 * Bit length of p, used only when params are generated rather than supplied; engineInit(int)
	 * overwrites it.
	 */
	private int keySize = 1024;

	/**
	 * Source for the seed bytes and the generator base h; set by either engineInit overload.
	 */
	private java.security.SecureRandom random;

	/**
	 * Cached result; null means engineGenerateParameters must run a new search.
	 */
	private AlgorithmParameters params;
	
	static final BigInteger precomputedP, precomputedQ, precomputedG,
			precomputedP768, precomputedQ768, precomputedG768, precomputedP1024,
			precomputedQ1024, precomputedG1024;
	
	private static Debug debug;
	
	private static String className;

	private static final BigInteger two;
	
	/**
	 * Bit length of q; also the width of each digest block that makes up p.
	 */
	private static final int subgroupBits = 160;
	private static final BigInteger twoToSubgroupBits;
	/**
	 * Certainty passed to isProbablePrime for q and p, so a composite passes with probability at
	 * most 2^-80.
	 */
	private static final int primalityRounds = 80;

	private static final String[] stringTable;

	static {
		// Unpack the string table: length-prefixed chunks, each XOR-masked
		String[] table = new String[24];
		// Slots that no chunk fills stay empty, and the later field setup turns an empty slot into
		// null rather than parsing it.
		java.util.Arrays.fill(table, "");
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		int chunkLength = '\t';
		int pos = -1;
		int chunkKey = 142;
		boolean lastBlock = false;
		// Each pass decodes one chunk, whose length is taken from the packed character just before
		// it.
		while (true) {
			pos++;
			if (packed.isEmpty()) break;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 203;
						break;
					case 1:
						mask = 117;
						break;
					case 2:
						mask = 33;
						break;
					case 3:
						mask = 38;
						break;
					case 4:
						mask = 70;
						break;
					case 5:
						mask = 35;
						break;
					default:
						mask = 235;
						break;
				}
				// Each character is XORed with the chunk key combined with one of seven masks,
				// chosen by its position mod 7.
				chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
				index++;
			} while (index < chars.length);
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
			} else if (!lastBlock) {
				lastBlock = true;
				packed = "";
				packedLength = ""
						.length();
				chunkLength = '\u00c0';
				pos = -1;
				chunkKey = 45;
			} else {
				break;
			}
		}
		stringTable = table;
		debug = Debug.getInstance(stringTable[17]);
		className = stringTable[6];
		precomputedP = stringTable[15].isEmpty() ? null : new BigInteger(stringTable[15], 16);
		precomputedQ = stringTable[3].isEmpty() ? null : new BigInteger(stringTable[3], 16);
		precomputedG = stringTable[9].isEmpty() ? null : new BigInteger(stringTable[9], 16);
		precomputedP768 = stringTable[22].isEmpty() ? null : new BigInteger(stringTable[22], 16);
		precomputedQ768 = stringTable[1].isEmpty() ? null : new BigInteger(stringTable[1], 16);
		precomputedG768 = stringTable[12].isEmpty() ? null : new BigInteger(stringTable[12], 16);
		precomputedP1024 = stringTable[13].isEmpty() ? null : new BigInteger(stringTable[13], 16);
		precomputedQ1024 = stringTable[10].isEmpty() ? null : new BigInteger(stringTable[10], 16);
		precomputedG1024 = stringTable[5].isEmpty() ? null : new BigInteger(stringTable[5], 16);
		two = BigInteger.valueOf(2L);
		// Used to reduce seed arithmetic mod 2^160, so seed values wrap to 160 bits before they
		// are hashed.
		twoToSubgroupBits = two.pow(subgroupBits);
	}
	
	public DSAParameterGenerator() {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, className, stringTable[4]);
			debug.exit(Debug.TYPE_FINE, className, stringTable[4]);
		}
	}

	@Override
	protected AlgorithmParameters engineGenerateParameters() {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, className, stringTable[19]);
		}

		
		// Parameters are generated lazily and only once per init; repeat calls return the same
		// object.
		if (params == null) {
			generateDomainParams();
		}
		
		
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, className, stringTable[19], params);
		}
		
		return params;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec genParamSpec,
			java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (debug != null) {
			Object[] diagObjects = { genParamSpec, random };
			debug.entry(Debug.TYPE_FINE, className, stringTable[21], diagObjects);
		}

		// The spec path never generates anything, so random matters here only if engineInit(int)
		// is called later.
		this.random = random;

		initParams(genParamSpec);
		
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, className, stringTable[21]);
		}
		
		return;
	}

	private void initParams(AlgorithmParameterSpec genParamSpec)
			throws InvalidAlgorithmParameterException {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, className, stringTable[8],
					genParamSpec);
		}

		
		AlgorithmParameters alg;
		try {
			// If the parameters algorithm is unavailable, params stays null and the call returns
			// without error.
			alg = AlgorithmParameters.getInstance(stringTable[7]);
		} catch (NoSuchAlgorithmException e) {
			params = null;
			
			if (debug != null) {
				debug.exit(Debug.TYPE_FINE, className, stringTable[8]);
			}
			return;
		}

		
		try {
			alg.init(genParamSpec);
		} catch (InvalidParameterSpecException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, stringTable[8], e);
			}

			// Only the exception type reaches the caller; the spec error is reported through debug
			// only.
			throw new InvalidAlgorithmParameterException();
		}
		
		this.params = alg;
		
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, className, stringTable[8]);
		}
		
		return;
	}

	@Override
	protected void engineInit(int keysize, java.security.SecureRandom random) {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, className, stringTable[21]);
		}

		this.keySize = keysize;
		this.random = random;
		
		// Drops any earlier result so the new key size takes effect on the next generate call.
		params = null;
		
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, className, stringTable[21]);
		}
		
		return;
	}

	private BigInteger generateGenerator(BigInteger p, BigInteger q) {
		if (debug != null) {
			Object[] diagObjects = { p, q };
			debug.entry(Debug.TYPE_FINE, className, stringTable[11], diagObjects);
		}

		
		// Cofactor r = (p-1)/q, which is exact because generateDomainParams builds p so that p ≡ 1
		// mod 2q.
		BigInteger r = p.subtract(BigInteger.ONE).divide(q);
		BigInteger h, g;

		do {
			int k;
			do {
				k = p.bitLength();
				h = new BigInteger(k, random);
			} while (h.compareTo(p) >= 0 || h.compareTo(BigInteger.ONE) <= 0);
			// g^q = h^(p-1) = 1 mod p, so when g is not 1 it has order exactly q, because q is
			// prime.
			g = h.modPow(r, p);
		} while (g.compareTo(BigInteger.ONE) == 0);

		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, className, stringTable[11], g);
		}
		
		return g;
	}

	private void initWithValues(BigInteger p, BigInteger q, BigInteger g) {
		if (debug != null) {
			Object[] diagObjects = { p, q, g };
			debug.entry(Debug.TYPE_FINE, className, stringTable[18], diagObjects);
		}

		try {
			initParams(new DSAParameterSpec(p, q, g));
		} catch (InvalidAlgorithmParameterException e) {
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, stringTable[18], e);
			}

			// Turns the checked exception into an unchecked one, because engineGenerateParameters
			// cannot throw checked exceptions.
			throw new RuntimeException(e.toString());
		}
		
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, className, stringTable[18]);
		}
		
		return;
	}

	/**
	 * Output length follows a; here both inputs are digests from the same algorithm, so the
	 * lengths match.
	 */
	private byte[] xorBytes(byte[] a, byte[] b) {
		byte[] result = new byte[a.length];

		if (debug != null) {
			Object[] diagObjects = { a, b };
			debug.entry(Debug.TYPE_FINE, className, stringTable[16], diagObjects);
		}

		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (a[i] ^ b[i]);
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_FINE, className, stringTable[16], result);
		}
		
		return result;
	}

	private void generateDomainParams() {
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, className, stringTable[23]);
		}

		// Example for keySize 1024: j = 6, the offset is 961, and the leftover is 63 bits. Six
		// full 160-bit blocks plus 63 bits from the last digest give 1023 bits below the top bit.
		int j = (keySize - 1) / subgroupBits;
		int onesMoreThanJSubgroupBits  = 1 + j * subgroupBits;
		int keyBitsMinusOnesMoreThanJSubgroupBits = keySize - onesMoreThanJSubgroupBits;

		// mask_1 = 2^(keySize-1) sets the top bit of W and is the lower bound p must reach; mask_2
		// trims the last digest to the leftover bit count.
		BigInteger mask_1 = two.pow(keySize - 1);
		BigInteger mask_2 = two.pow(keyBitsMinusOnesMoreThanJSubgroupBits);
		
		while (true) {
			byte[] seedBytes = new byte[subgroupBits / 8];
			random.nextBytes(seedBytes);
			BigInteger s = new BigInteger(1, seedBytes);

			MessageDigest hasher;
			try {
				// Provider order: stringTable[0] if it is installed, else stringTable[14], else
				// stringTable[2] is requested directly. A lookup failure becomes a
				// RuntimeException.
				if (Security.getProvider(stringTable[0]) == null) {
					if (Security.getProvider(stringTable[14]) == null)
						hasher = MessageDigest.getInstance(stringTable[20],
								stringTable[2]);
					else
						hasher = MessageDigest.getInstance(stringTable[20],
								stringTable[14]);
				} else
					hasher = MessageDigest.getInstance(stringTable[20],
							stringTable[0]);
			} catch (NoSuchAlgorithmException e) {
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, stringTable[23], e);
				}

				throw new RuntimeException(e.getMessage());
			} catch (NoSuchProviderException e) {
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, className, stringTable[23], e);
				}

				throw new RuntimeException(e.getMessage());
			}

			hasher.update(seedBytes, 0, seedBytes.length);
			byte[] seedDigest = hasher.digest();

			BigInteger sPlusOne = s.add(BigInteger.ONE).mod(twoToSubgroupBits);

			hasher.reset();
			seedBytes = sPlusOne.toByteArray();
			hasher.update(seedBytes, 0, seedBytes.length);
			byte[] nextSeedDigest = hasher.digest();

			byte[] seedDigestXor = xorBytes(seedDigest, nextSeedDigest);

			// setBit(0) makes q odd and setBit(159) makes it exactly 160 bits long; if q is not
			// prime, a new seed is drawn.
			BigInteger q = new BigInteger(1, seedDigestXor)
					.setBit(0).setBit(subgroupBits - 1);
			if (!q.isProbablePrime(primalityRounds))
				continue;

			int counter = 0;
			// The digest offset starts at 2 and grows by j+1 after each failed candidate, so each
			// try hashes fresh seed values.
			BigInteger offset = two;
			while (true) {
				BigInteger[] digests = new BigInteger[j + 1];

	
				BigInteger V = s.add(offset);
				for (int w = 0; w <= j; w++) {
					BigInteger bigIntW = BigInteger.valueOf(w);
					BigInteger Vw = V.add(bigIntW);
					BigInteger hashInput = Vw.mod(twoToSubgroupBits);
					digests[w] = new BigInteger(1, hasher.digest(hashInput.toByteArray()));
				}

				BigInteger W0 = digests[0];
				for (int k = 1; k < j; k++)
					W0 = W0.add(digests[k].shiftLeft(subgroupBits * k));
				// The last digest is cut to the leftover bits before shifting, which keeps W below
				// 2^keySize once mask_1 is added.
				W0 =  W0.add(digests[j].mod(mask_2).shiftLeft(subgroupBits * j));
				W0 =  W0.add(mask_1);

				BigInteger remainder = W0.mod(two.multiply(q));
				// p = W - (W mod 2q - 1), so p ≡ 1 mod 2q. Example: if W mod 2q is 5, then p = W -
				// 4.
				BigInteger p = W0.subtract(remainder.subtract(BigInteger.ONE));

	
				// Subtracting the remainder can push p below 2^(keySize-1), so that case is
				// rejected before the primality test.
				if (p.compareTo(mask_1) >= 0
						&& p.isProbablePrime(primalityRounds)) {
					initWithValues(p, q,
							generateGenerator(p, q));

					if (debug != null) {
						debug.exit(Debug.TYPE_FINE, className, stringTable[23]);
					}
					return;
				}

				counter += 1;

				offset = offset.add(BigInteger.valueOf(j)).add(BigInteger.ONE);

				// After 4096 failed candidates for this q, the inner loop gives up and the outer
				// loop starts again with a new random seed.
				if (counter == 4096) {
					break;
				}
			}
		}

	}
}
