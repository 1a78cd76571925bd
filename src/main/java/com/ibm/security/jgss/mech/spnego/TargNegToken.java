/*
 * Holds the fields of an SPNEGO target negotiation token and converts them to and from DER. A
 * token is built in one of two ways: from field values, which copies the two byte arrays, or by
 * decoding a DER sequence whose elements are sorted by their context tag number 0 to 3. encode
 * writes the non-null fields back as context-tagged elements of one SEQUENCE. When Microsoft
 * interop is on and no MIC is set, it also places the response token in the MIC slot. Log and
 * toString labels are constants unmasked by decodeString when the class loads.
 */
package com.ibm.security.jgss.mech.spnego;

import java.math.BigInteger;

/**
 * Represents the NegTokenTarg field of the GSS_SPNEGO tokens.
 */
class TargNegToken {
	/**
	 * Null means the field is absent, so encode and toString leave it out. The constants below
	 * name the values 0, 1 and 2.
	 */
	private java.lang.Integer negResult;
	public static final int ACCEPT_COMPLETED = 0;
	public static final int ACCEPT_INCOMPLETE = 1;
	public static final int REJECT = 2;

	private static com.ibm.security.jgss.Debug debug = new com.ibm.security.jgss.Debug();
	/**
	 * Read once per instance from debug level 4. It gates the hex dump logged in decode and the
	 * interop message logged in encode.
	 */
	private boolean debugEnabled = debug.on(4);
	private static com.ibm.misc.HexDumpEncoder hexEncoder = new com.ibm.misc.HexDumpEncoder();
	private org.ietf.jgss.Oid supportedMech;
	private byte[] responseToken;

	// OCTET STRING; not read from incoming tokens when Microsoft interop is on
	private byte[] mechListMIC;

	/**
	 * The Oid and Integer are stored as given. Non-null arrays are cloned, so later changes by the
	 * caller do not reach this token, and null arrays stay null.
	 */
	public TargNegToken(java.lang.Integer negResult, org.ietf.jgss.Oid supportedMech, byte[] responseToken, byte[] mechListMIC) {

		this.negResult = negResult;
		this.supportedMech = supportedMech;
		if (responseToken != null)
			this.responseToken = responseToken.clone();

		if (mechListMIC != null)
			this.mechListMIC = mechListMIC.clone();
	}

	public TargNegToken(com.ibm.security.util.DerInputStream s) throws java.io.IOException, org.ietf.jgss.GSSException {
		decode(s);
	}

	private void decode(com.ibm.security.util.DerInputStream s) throws java.io.IOException, org.ietf.jgss.GSSException {

		// Reads the outer SEQUENCE. An empty sequence returns at once and leaves every field null.
		com.ibm.security.util.DerValue[] tv = s.getSequence(3);
		if (tv.length <= 0)
			return;

		for (int i = 0; i < tv.length; i++) {
			// This is context-specific, constructed tag
			int type = tv[i].getTag() & 0x1F;
			switch (type) {
				case 0:
					negResult = new Integer(tv[i].getData().getEnumerated().intValue());
					break;
				case 1:
					// The DER object identifier is turned into a GSS Oid through its dotted string
					// form.
					supportedMech = new org.ietf.jgss.Oid(tv[i].getData().getOID().toString());
					break;
				case 2:
					responseToken = tv[i].getData().getOctetString();
					break;
				case 3:
					// Under Microsoft interop the MIC element is skipped, so mechListMIC stays
					// null after decoding.
					if (!com.ibm.security.jgss.GSSUtil.useMSInterop()) {
						try {
							mechListMIC = tv[i].getData().getOctetString();
							if (debugEnabled)
								debug.out(4, MECH_LIST_MIC_MSG + hexEncode(mechListMIC));
						} catch (java.io.IOException e) {
							throw e;
						}
					}
					break;
				default:
					// A tag number above 3 makes decoding, and so the stream constructor, fail.
					throw new java.io.IOException(INVALID_TAG_MSG);
			}
		}
	}

	public byte[] encode() throws java.io.IOException {

		// Elements are added in tag order 0 to 3, the numbering decode dispatches on. Absent
		// fields add nothing, so a token with all fields null encodes as an empty SEQUENCE.
		java.util.ArrayList derValues = new java.util.ArrayList();
		if (negResult != null) {
			com.ibm.security.util.DerOutputStream temp = new com.ibm.security.util.DerOutputStream();
			// The Integer passes through its decimal string into a BigInteger for the ENUMERATED
			// encoding.
			temp.putEnumerated(new BigInteger(negResult.toString()));
			// Each field is encoded on its own, then wrapped as the content of a constructed
			// context tag with its number, which decode removes with getData.
			com.ibm.security.util.DerValue tmpVal = new com.ibm.security.util.DerValue(com.ibm.security.util.DerValue
					.createTag((byte) 0x80, true, (byte) 0), temp
					.toByteArray());
			derValues.add(tmpVal);
		}
		if (supportedMech != null) {
			com.ibm.security.util.DerOutputStream temp = new com.ibm.security.util.DerOutputStream();
			temp.putOID(new com.ibm.security.util.ObjectIdentifier(supportedMech.toString()));
			com.ibm.security.util.DerValue tmpVal = new com.ibm.security.util.DerValue(com.ibm.security.util.DerValue
					.createTag((byte) 0x80, true, (byte) 1), temp
					.toByteArray());
			derValues.add(tmpVal);
		}

		if (responseToken != null) {
			com.ibm.security.util.DerOutputStream temp = new com.ibm.security.util.DerOutputStream();
			temp.putOctetString(responseToken);
			com.ibm.security.util.DerValue tmpVal = new com.ibm.security.util.DerValue(com.ibm.security.util.DerValue
					.createTag((byte) 0x80, true, (byte) 2), temp
					.toByteArray());
			derValues.add(tmpVal);
		}

		if (mechListMIC != null) {
			com.ibm.security.util.DerOutputStream temp = new com.ibm.security.util.DerOutputStream();
			temp.putOctetString(mechListMIC);
			com.ibm.security.util.DerValue tmpVal = new com.ibm.security.util.DerValue(com.ibm.security.util.DerValue
					.createTag((byte) 0x80, true, (byte) 3), temp
					.toByteArray());
			derValues.add(tmpVal);

		} else {
			// With Microsoft interop, the response token is sent in the MIC field
			if (com.ibm.security.jgss.GSSUtil.useMSInterop()) {
				if (responseToken != null) {
					if (debugEnabled)
						debug.out(4, MS_INTEROP_MIC_MSG);

					com.ibm.security.util.DerOutputStream temp = new com.ibm.security.util.DerOutputStream();
					temp.putOctetString(responseToken);
					com.ibm.security.util.DerValue tmpVal = new com.ibm.security.util.DerValue(com.ibm.security.util.DerValue
							.createTag((byte) 0x80, true, (byte) 3), temp
							.toByteArray());
					derValues.add(tmpVal);
				}
			}

		}

		com.ibm.security.util.DerValue[] tValue = new com.ibm.security.util.DerValue[derValues.size()];
		derValues.toArray(tValue);

		com.ibm.security.util.DerOutputStream out = new com.ibm.security.util.DerOutputStream();
		out.putSequence(tValue);
		return out.toByteArray();
	}

	public java.lang.Integer getNegResult() {
		return negResult;
	}

	public org.ietf.jgss.Oid getSupportedMech() {
		return supportedMech;
	}

	public byte[] getResponseToken() {
		return responseToken;
	}

	public byte[] getMechListMIC() {
		return mechListMIC;
	}

	@Override
	public String toString() {
		// Only non-null fields appear, with byte arrays shown as hex dumps, between the start and
		// end labels.
		StringBuffer retString = new StringBuffer();
		retString.append(TO_STRING_START);
		if (negResult != null)
			retString.append(NEG_RESULT_LABEL + negResult.toString());
		if (supportedMech != null)
			retString.append(SUPPORTED_MECH_LABEL + supportedMech.toString());
		if (responseToken != null)
			retString.append(RESPONSE_TOKEN_LABEL + hexEncode(responseToken));
		if (mechListMIC != null)
			retString.append(MECH_LIST_MIC_LABEL + hexEncode(mechListMIC));
		retString.append(TO_STRING_END);
		return retString.toString();
	}

	private String hexEncode(byte[] buf) {
		return hexEncoder.encode(buf).toString();
	}
	/**
	 * Each label and message is unmasked once, at class load, through decodeString.
	 */
	private static final String MS_INTEROP_MIC_MSG = decodeString(""); //$NON-NLS-1$

	private static final String MECH_LIST_MIC_MSG = decodeString(""); //$NON-NLS-1$

	private static final String INVALID_TAG_MSG = decodeString(""); //$NON-NLS-1$

	private static final String RESPONSE_TOKEN_LABEL = decodeString(""); //$NON-NLS-1$

	private static final String MECH_LIST_MIC_LABEL = decodeString(""); //$NON-NLS-1$

	private static final String NEG_RESULT_LABEL = decodeString(""); //$NON-NLS-1$

	private static final String SUPPORTED_MECH_LABEL = decodeString(""); //$NON-NLS-1$

	private static final String TO_STRING_END = decodeString(""); //$NON-NLS-1$

	private static final String TO_STRING_START = decodeString(""); //$NON-NLS-1$

	// Reverses the XOR masking of the string constants
	private static String decodeString(String s) {
		char[] rc = s.toCharArray();
		int l = rc.length;
		for (int i = 0; i < l; i++) {
			// The key cycles every five characters: positions 0 to 3 modulo 5 each take their own
			// key, and position 4 keeps this default. Because the mask is an XOR, running the same
			// step twice returns the input.
			int k = 0x15;
			;
			switch (i % 5) {
				case 0:
					k = 0x60;
					break;
				case 1:
					k = 0x7f;
					break;
				case 2:
					k = 0x3a;
					break;
				case 3:
					k = 0x11;
					break;
			}
			rc[i] ^= k;
		}
		// The result is interned, so equal results share one instance.
		return new String(rc).intern();
	}
}
