/*
 * Creates single-length DES secret keys for a provider, either in software from a SecureRandom or
 * through a CCA key-generate call that returns a key token, which may then be stored under a
 * label. One of the three engineInit overloads must run first to set the instance fields (source
 * of randomness, hardware flag, label flag, label and wrapping mode). engineGenerateKey reads
 * those fields to pick a path, and calls generateKeyBytes for hardware keys or setOddParity for
 * software keys. Trace and error text comes from a static string table filled when the class
 * loads, and each call is traced only when a Debug instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

public final class DESKeyGenerator extends KeyGeneratorSpi
{
	/**
	 * Source of randomness for software keys; null means engineGenerateKey creates one lazily and
	 * keeps it for later calls.
	 */
	private SecureRandom random = null;
	/**
	 * True selects the CCA path in engineGenerateKey, and engineInit then requires that no
	 * SecureRandom was supplied.
	 */
	private boolean hardwareGenerated = false;
	/**
	 * When true, hardware keys are stored under label after generation and reloaded from that
	 * entry.
	 */
	private boolean labelled = false;
	private String label = null;
	/**
	 * Token wrapping mode for hardware keys; any value other than the default makes
	 * generateKeyBytes build a token template for this mode.
	 */
	private byte wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
	
	private static Debug debug =  null;
	private static String debugSource = null;
	
	// Bit masks whose set bits are counted when fixing the parity bit of each key byte.
	private static final byte[] parityMasks;
	
	/**
	 * Message and trace texts used by every method, looked up by index; the static block fills it
	 * before anything else reads it.
	 */
	private static final String strings[];

	static
	{
		// Slots are pre-filled so that any index not reached by the decoding loop holds an empty
		// string rather than null.
		String[] decoded = new String[54];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String data = "";
		int length = data.length();
		// The first part of a block has a fixed length (8 here, 23 for the second block), and each
		// later part is preceded by one length character.
		char partLength = '\b';
		// Starts at -1 because the loop increments first; on later parts that increment steps over
		// the length character.
		int position = -1;
		int key = 203;
		boolean lastBlock = false;
		// Parts after the first are preceded by a length character; each part is XOR-masked
		// with the block key and a seven-entry cycle.
		while (true)
		{
			position++;
			if (data.isEmpty()) break;
			char[] chars = data.substring(position, position + partLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 102;
						break;
					case 1:
						mask = 233;
						break;
					case 2:
						mask = 194;
						break;
					case 3:
						mask = 223;
						break;
					case 4:
						mask = 19;
						break;
					case 5:
						mask = 234;
						break;
					default:
						mask = 105;
						break;
				}
				// The effective mask is the block key XOR the cycle entry; for example index 8
				// uses cycle entry 8 % 7 = 1, so 203 ^ 233 = 34 is applied to that character.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += partLength;
			// More characters in the current block mean another part follows, whose length is the
			// character at position.
			if (position < length)
			{
				partLength = data.charAt(position);
				continue;
			}
			if (lastBlock)
			{
				break;
			}
			// After the first block ends, one second block is processed with its own first-part
			// length and key, then the loop stops.
			data = "";
			length = data.length();
			partLength = '\u0017';
			position = -1;
			key = 57;
			lastBlock = true;
		}
		strings = decoded;
		// Must run after strings is assigned, because both the Debug lookup and the trace source
		// name are table entries.
		debug = Debug.getInstance(strings[8]);
		debugSource = strings[7];
		parityMasks = new byte[] {};
	}

	public DESKeyGenerator()
	{
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.entry(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[19]);
		}
		
		// Every instance triggers the provider's initialization check before it can be used.
		IBMJCECCA.ensureInitialized();
		
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[19]);
		}
	}


	@Override
	protected void engineInit(SecureRandom random)
	{
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.entry(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15], random);
		}
		
		// Resets the instance to software generation with the default wrapping mode and drops any
		// label left by an earlier parameter-spec init.
		this.random = random;
		this.hardwareGenerated = false;
		this.labelled = false;
		this.label = null;
		this.wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
		}
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
	{
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.entry(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15], params, random);
		}
		
		// Only CCAAlgorithmParameterSpec is accepted, and null also fails this check.
		if (!(params instanceof CCAAlgorithmParameterSpec))
		{
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[18]);
			
			if (DESKeyGenerator.debug != null)
			{
				DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
				DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
			}
			
			throw e;
		}
		CCAAlgorithmParameterSpec CCAparams = (CCAAlgorithmParameterSpec) params;
		SymmetricKeyConstants.KeyUsage keyType = CCAparams.getKeyUsage();
		// A spec without a key usage is treated as OP_DATA, so it passes the hardware-path checks
		// below.
		if (null == keyType)
		{
			keyType = SymmetricKeyConstants.KeyUsage.OP_DATA;
		}
		int keyBits = CCAparams.getKeySize();
		byte wrappingMode = CCAparams.getTokenWrappingMode();
		byte hwType = CCAparams.getHwType();

		// Hardware-generated key without a label
		if (CCAAlgorithmParameterSpec.PROTECTED == hwType)
		{
			if (SymmetricKeyConstants.KeyUsage.OP_DATA != keyType)
			{
				InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[41]);
				
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
					DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
				}
				
				throw e;
			}
			this.random = null;
			this.hardwareGenerated = true;
			this.labelled = false;
			this.label = null;
			this.wrappingMode = wrappingMode;
			
			// ECB and CBC wrapping need enhanced wrapping support in the hardware, otherwise an
			// unchecked RuntimeException is thrown instead of an
			// InvalidAlgorithmParameterException.
			if (CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB == wrappingMode || CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC == wrappingMode)
			{
				if (!HardwareCapabilities.getIsEnhancedWrappingPresent())
				{
					RuntimeException e = new RuntimeException(strings[30]);
					if (null != DESKeyGenerator.debug)
					{
						DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
						DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
					}
					throw e;
				}
			}

			if (CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB == wrappingMode)
			{
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], strings[38]);
				}
			}
			else if (CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC == wrappingMode)
			{
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], strings[33]);
				}
			}
			else if (CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT == wrappingMode)
			{
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], strings[11]);
				}
			}
			else
			{
				// Any mode other than ECB, CBC or default is rejected; InvalidParameterException
				// is unchecked, so it is not declared by this method.
				InvalidParameterException e = new InvalidParameterException(strings[22] + wrappingMode);
				
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
					DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
				}
				
				throw e;
			}
		}
		// Hardware-generated key stored under a label
		else if (CCAAlgorithmParameterSpec.CKDS == hwType)
		{
			if (SymmetricKeyConstants.KeyUsage.OP_DATA != keyType)
			{
				InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[41]);
				
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
					DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
				}
				
				throw e;
			}
			this.random = null;
			this.hardwareGenerated = true;
			this.labelled = true;
			this.label = CCAparams.getLabel();
			this.wrappingMode = wrappingMode;
			if (CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB == wrappingMode || CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC == wrappingMode)
			{
				if (!HardwareCapabilities.getIsEnhancedWrappingPresent())
				{
					RuntimeException e = new RuntimeException(strings[30]);
					if (null != DESKeyGenerator.debug)
					{
						DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
						DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
					}
					throw e;
				}
			}

			if (CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB == wrappingMode)
			{
				if (DESKeyGenerator.debug != null)
				{
					String labelText = strings[46];
					// A null or empty label is traced with a fixed placeholder text instead of the
					// label.
					if (null != this.label && !"".equals(this.label))
					{
						labelText = strings[10] + label;
					}
					DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], strings[24] + labelText);
				}
			}
			else if (CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC == wrappingMode)
			{
				if (DESKeyGenerator.debug != null)
				{
					String labelText = strings[46];
					if (null != this.label && !"".equals(this.label))
					{
						labelText = strings[10] + label;
					}
					DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], strings[50] + labelText);
				}
			}
			else if (CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT == wrappingMode)
			{
				if (DESKeyGenerator.debug != null)
				{
					String labelText = strings[46];
					if (null != this.label && !"".equals(this.label))
					{
						labelText = strings[10] + label;
					}
					DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], strings[29] + labelText);
				}
			}
			else
			{
				InvalidParameterException e = new InvalidParameterException(strings[22] + wrappingMode);
				
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
					DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
				}
				
				throw e;
			}
		}
		else
		{
			// Any other hardware type falls back to software generation, ignoring the spec's
			// wrapping mode and label.
			this.random = random;
			this.hardwareGenerated = false;
			this.labelled = false;
			this.label = null;
			this.wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
			if (DESKeyGenerator.debug != null)
			{
				DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], strings[44]);
			}
		}
		
		// The spec path accepts a key size of 56 or 0; this runs after the fields above have
		// already been assigned.
		if (keyBits != 56 && keyBits != 0)
		{
			InvalidParameterException e = new InvalidParameterException(strings[34]);
			
			if (DESKeyGenerator.debug != null)
			{
				DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
				DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
			}
			throw e;

		}
		// Hardware keys take their randomness from the hardware, so supplying a SecureRandom
		// together with a hardware type is refused.
		if (null != random && this.hardwareGenerated)
		{
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[9]);
			
			if (DESKeyGenerator.debug != null)
			{
				DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
				DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
			}
			
			throw e;

		}
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
		}
	}

	@Override
	protected void engineInit(int keyBits, SecureRandom random)
	{
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.entry(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15], Integer.valueOf(keyBits), random);
		}
		
		// Only 56 is accepted here, so 0 is rejected on this path although the spec path allows
		// it.
		if (keyBits != 56)
		{
			InvalidParameterException e = new InvalidParameterException(strings[34]);
			if (DESKeyGenerator.debug != null)
			{
				DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[15], e);
				DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
			}
			
			throw e;

		}
		// Delegating to engineInit(SecureRandom) means a key-size init always selects software
		// generation with default wrapping.
		engineInit(random);
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[15]);
		}
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		DESKey desKey = null;
		
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.entry(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[53]);
		}
		
		// The hardware path wraps the token returned by generateKeyBytes in a DESKey; key bytes
		// never pass through setOddParity here.
		if (true == this.hardwareGenerated)
		{
			byte[] keyBytes = generateKeyBytes();
			
			try
			{
				desKey = new DESKey(strings[45], keyBytes);
			}				
			catch (InvalidKeyException e)
			{
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[53], e);
					DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[53]);
				}
				
				throw new RuntimeException(new String(strings[49] + e.getMessage()), e);
			}		

			if (true == this.labelled)
			{
				try
				{
					// The key is written to the key store under label and rebuilt from the
					// returned entry, so the caller receives the stored key; any failure becomes a
					// RuntimeException naming the label.
					desKey = DESKey.fromCkdsEntry(SymmetricKeyUtils.storeInCkds(desKey, label));
				}
				catch (Exception e)
				{
					if (DESKeyGenerator.debug != null)
					{
						DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[53], e);
						DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[53]);
					}
					
					throw new RuntimeException(strings[47] + label + strings[36] + e.getMessage(), e);	
				}
			}
		}
		else
		{
			// The named algorithm and provider are tried first; if either is unavailable, the
			// default SecureRandom is used and kept for later calls.
			if (this.random == null)
			{
				try
				{
					this.random = SecureRandom.getInstance(strings[2], strings[37]);
				}
				catch (NoSuchAlgorithmException | NoSuchProviderException e)
				{
					if (DESKeyGenerator.debug != null)
					{
						DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[53], e);
					}
					this.random = new SecureRandom();
				}
			}
			byte[] keyBytes = new byte[8];
			try
			{
				// Parity is set before the weak-key test because DESKeySpec.isWeak compares
				// against parity-adjusted weak and semi-weak values; a weak result draws fresh
				// bytes.
				do
				{
					this.random.nextBytes(keyBytes);
					setOddParity(keyBytes, 0);
				} while (DESKeySpec.isWeak(keyBytes, 0));
				// If this constructor throws InvalidKeyException, the exception is only traced and
				// desKey stays null, so null is returned.
				desKey = new DESKey(keyBytes);
			}
			catch (InvalidKeyException e)
			{
				if (DESKeyGenerator.debug != null)
				{
					DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[53], e);
				}
			}
		}
		
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[53], desKey);
		}
		
		return desKey;
	}


	private byte[] generateKeyBytes()
	{
		// Created only when tracing is on; every later use of enc sits inside a debug check, so it
		// is never dereferenced as null.
		BASE64Encoder enc = null;
		
		if (null != DESKeyGenerator.debug)
		{
			DESKeyGenerator.debug.entry(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[25]);
			enc = new BASE64Encoder();
		}
		
		/*
		 * Declarations for CCA API
		 */
		HIKM cca = new HIKM(); 
		
		/*
		 * CSNBKGN parameters
		 */
		hikmNativeInteger return_code = new hikmNativeInteger(0);
		hikmNativeInteger reason_code = new hikmNativeInteger(0);
		hikmNativeInteger exit_data_length = new hikmNativeInteger(0);
		byte[] exit_data = new byte[0];
		byte[] generated_key_id_2;
		// Both KEK identifiers and key_type_2 are passed as all-zero buffers of the sizes the call
		// expects.
		byte[] kek_id_1 = new byte[64];
		byte[] kek_id_2 = new byte[64];
		byte[] key_form = CharsetConstants.toBytes(strings[14]);
		byte[] key_length = CharsetConstants.toBytes(strings[43]);
		byte[] key_type_2 = new byte[8];
		byte[] key_type_1;
		byte[] generated_key_id_1;
		
		// Choose the parameters for the requested token wrapping mode.
		if ( this.wrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT )
		{
			key_type_1 = CharsetConstants.toBytes(strings[0]);
			generated_key_id_1 = SymmetricKeyUtils.createTokenTemplate(56, this.wrappingMode);
			// A clone gives the second output buffer the same starting content without sharing the
			// array with the first.
			generated_key_id_2 = generated_key_id_1.clone();
		}
		else
		{
			key_type_1 = CharsetConstants.toBytes(strings[39]);
			generated_key_id_1 = new byte[64];
			generated_key_id_2 = generated_key_id_1.clone();
		}

		if (null != DESKeyGenerator.debug)
		{
			// Encode parameters to base64
			
			String base64_exit_data = enc.encodeBuffer(exit_data);
			String base64_kek_id_1 = enc.encodeBuffer(kek_id_1);
			String base64_kek_id_2 = enc.encodeBuffer(kek_id_2);
			String base64_key_form = enc.encodeBuffer(key_form);
			String base64_key_length  = enc.encodeBuffer(key_length);
			String base64_key_type_1 = enc.encodeBuffer(key_type_1);
			String base64_key_type_2 = enc.encodeBuffer(key_type_2);
			String base64_generated_key_id_1 = enc.encodeBuffer(generated_key_id_1);
			String base64_generated_key_id_2 = enc.encodeBuffer(generated_key_id_2);

			String s = strings[4] + exit_data_length.getValue() + strings[12] + base64_exit_data 
							+ strings[23] + base64_kek_id_1 + strings[35] + base64_kek_id_2 + strings[1]
							+ base64_key_form + strings[13] + base64_key_length + strings[5] + base64_key_type_1 + strings[16]
							+ base64_key_type_2 + strings[21] + base64_generated_key_id_1 + strings[20] + base64_generated_key_id_2 + "\n";
			DESKeyGenerator.debug.text(Debug.TYPE_FINEST, DESKeyGenerator.debugSource, strings[25], s);
		}
		
		// Call CCA CSNBKGN
		try
		{
			// The call writes its results into the passed holders and arrays; return_code and
			// reason_code are read afterwards.
			cca.CSNBKGNJ(return_code, reason_code, exit_data_length, exit_data, key_form, key_length, key_type_1, key_type_2, kek_id_1, kek_id_2, generated_key_id_1, generated_key_id_2);
		}
		catch (IllegalArgumentException e)
		{
			if (null != DESKeyGenerator.debug)
			{
				DESKeyGenerator.debug.exception(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[25], e);
				DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[25]);
			}
			// Only the exception's text is kept in the new RuntimeException; the original is not
			// attached as a cause.
			throw new RuntimeException(strings[48] + e);
		}

		if (null != DESKeyGenerator.debug)
		{
			DESKeyGenerator.debug.text(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[25], strings[52] + return_code.getValue() + strings[3] + reason_code.getValue());
		}
		
		if (null != DESKeyGenerator.debug)
		{
			// Encode return parameters
			String base64_exit_data = enc.encodeBuffer(exit_data);
			String base64_kek_id_1 = enc.encodeBuffer(kek_id_1);
			String base64_kek_id_2 = enc.encodeBuffer(kek_id_2);
			String base64_generated_key_id_1 = enc.encodeBuffer(generated_key_id_1);
			String base64_generated_key_id_2 = enc.encodeBuffer(generated_key_id_2);

			String s = strings[31] + return_code.getValue() + strings[28] + reason_code.getValue() + strings[6]
                    + exit_data_length.getValue() + strings[12] + base64_exit_data + strings[23]
                    + base64_kek_id_1 + strings[35] + base64_kek_id_2 + strings[21]
                    + base64_generated_key_id_1 + strings[20] + base64_generated_key_id_2 + "\n";
			DESKeyGenerator.debug.text(Debug.TYPE_FINEST, DESKeyGenerator.debugSource, strings[25], s);
		}

		// Make sure there were no errors
		if ((return_code.getValue() != 0) && (null != DESKeyGenerator.debug))
		{
			DESKeyGenerator.debug.text(Debug.TYPE_PUBLIC, DESKeyGenerator.debugSource, strings[25], strings[17] + return_code.getValue() + strings[51] + reason_code.getValue());
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[25]);
		}
		// A nonzero return code is the only failure test, and both codes are carried in the thrown
		// JCECCARuntimeException.
		if (return_code.getValue() != 0)
		{
			throw new JCECCARuntimeException(1, strings[40], strings[32] + return_code.getValue() + strings[26] + reason_code.getValue(), return_code.getValue(), reason_code.getValue());
		}
		
		// Return the generated key token
		if (null != DESKeyGenerator.debug)
		{
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[25], generated_key_id_1);
		}
		
		// The first generated-key buffer, as filled by the call, is the token that
		// engineGenerateKey wraps.
		return generated_key_id_1;
	}

	/**
	 * Adjusts bit 0 of the eight bytes starting at offset; the array must hold at least offset + 8
	 * bytes or indexing fails.
	 */
	static void setOddParity(byte[] key, int offset)
	{
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.entry(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[42], key, new Integer(offset));
		}
		
		// A null key is left alone and the method returns without error.
		if (key == null)
		{
			if (DESKeyGenerator.debug != null)
			{
				DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[27]);
			}
			return;
		}
		for (int i = 0; i < 8; i++)
		{
			int count = 0;
			// Counts the masks whose bits are all set in this byte; it does not count single bits.
			for (int j = 0; j < parityMasks.length; j++)
			{
				if ((key[i + offset] & parityMasks[j]) == parityMasks[j])
				{
					count++;
				}
			}
			// An odd count clears bit 0 and an even count sets it; for example a count of 3 turns
			// 0x07 into 0x06, and a count of 2 turns 0x06 into 0x07.
			if ((count & 1) == 1)
			{
				key[i + offset] = (byte) (key[i + offset] & ~1);
			}
			else
			{
				key[i + offset] = (byte) (key[i + offset] | 1);
			}
		}
		if (DESKeyGenerator.debug != null)
		{
			DESKeyGenerator.debug.exit(Debug.TYPE_FINE, DESKeyGenerator.debugSource, strings[42]);
		}
	}
}
