/*
 * A checked Kerberos exception for ASN.1 failures that passes a fixed unmasked message and the
 * caller's return code to KrbException.
 */
package com.ibm.security.krb5;

/**
 * Signals an Asn1Exception failure
 */
public class Asn1Exception extends KrbException {
	private static final long serialVersionUID = -1976048972908891791L;

	public Asn1Exception(int returnCode) {
		super(MESSAGE, returnCode);
	}

	private static final String MESSAGE = decodeString(""); //$NON-NLS-1$

	// Reverses the XOR masking of the string constant
	private static String decodeString(String s) {
		char[] rc = s.toCharArray();
		int l = rc.length;
		for (int i = 0; i < l; i++) {
			int k = 0x10;
			;
			// Every position modulo 5 has its own case, so the starting key above is always
			// replaced before the XOR.
			switch (i % 5) {
				case 0:
					k = 0x2d;
					break;
				case 1:
					k = 0x5a;
					break;
				case 2:
					k = 0x10;
					break;
				case 3:
					k = 0x1;
					break;
				case 4:
					k = 0x7;
					break;
			}
			rc[i] ^= k;
		}
		return new String(rc).intern();
	}
}
