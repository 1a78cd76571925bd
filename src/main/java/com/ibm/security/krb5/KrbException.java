/*
 * Carries a Kerberos failure as a numeric return code, a message and, for one constructor, a
 * KRBError. Constructors resolve the message from PropertyResource or a given I18NResource, as a
 * key, a key formatted with arguments, or literal text, and record a class-name string that
 * toString prints. The protected constructors let a subclass supply that name. Equality and
 * hashing use only the return code and the KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception {
    private static final long serialVersionUID = 2128533996461728859L;
    private int returnCode;
    /**
     * Null when no key, resource or text was supplied; getMessage returns this field, not the
     * cause's message.
     */
    private String message;
    /**
     * Set only by the (int, KRBError) constructor; getError returns null for every other
     * construction.
     */
    private KRBError krbError = null;
    private String className;

    /**
     * Each protected form delegates first, then replaces the default className only when a
     * non-null one is given.
     */
    protected KrbException(String className, int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, String key, Object[] args) {
        this(key, args);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, int returnCode, String key, Object[] args) {
        this(returnCode, key, args);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, String message, boolean literal) {
        this(message, literal);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * A null key leaves message null; non-null args select the formatted lookup, and returnCode
     * stays 0.
     */
    public KrbException(String key, Object[] args) {
        this.className = strings[0];
        if (key != null) {
            PropertyResource propertyResource = PropertyResource.getExceptionInstance();
            if (args != null) {
                this.message = propertyResource.getFormattedString(key, args);
            } else {
                this.message = propertyResource.getString(key);
            }
        }
    }

    /**
     * errorMessage may return null, so message can be null here.
     */
    public KrbException(int returnCode) {
        this.className = strings[5];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
    }

    public KrbException(int returnCode, KRBError krbError) {
        this.className = strings[2];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
        this.krbError = krbError;
    }

    public KrbException(int returnCode, String key, Object[] args) {
        this(key, args);
        this.returnCode = returnCode;
    }

    /**
     * With literal false the text is used as a key in the exception resource.
     */
    public KrbException(int returnCode, String message, boolean literal) {
        this.className = strings[1];
        if (literal) {
            this.message = message;
        } else {
            PropertyResource propertyResource = PropertyResource.getExceptionInstance();
            this.message = propertyResource.getString(message);
        }
        this.returnCode = returnCode;
    }

    public KrbException(String message, boolean literal) {
        this.className = strings[6];
        if (literal) {
            this.message = message;
        } else {
            PropertyResource propertyResource = PropertyResource.getExceptionInstance();
            this.message = propertyResource.getString(message);
        }
    }

    /**
     * A null key or resource returns early, leaving message null.
     */
    public KrbException(String key, Object[] args, I18NResource resource) {
        this.className = strings[4];
        if ((key == null) || (resource == null)) {
            return;
        }
        if (args != null) {
            this.message = resource.getFormattedString(key, args);
        } else {
            this.message = resource.getString(key);
        }
    }

    public KrbException(int returnCode, String key, Object[] args, I18NResource resource) {
        this(key, args, resource);
        this.returnCode = returnCode;
    }

    /**
     * Appends a space and the detail to the code's message; if errorMessage gave null,
     * StringBuffer writes the text null first.
     */
    protected KrbException(String className, int returnCode, String detail) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.message);
        buffer.append(" ");
        buffer.append(detail);
        this.message = buffer.toString();
        this.returnCode = returnCode;
    }

    /**
     * Only the cause is stored, so message is null, toString uses the second format and returnCode
     * is 0.
     */
    public KrbException(Throwable cause) {
        super(cause);
        this.className = strings[3];
    }

    public int returnCode() {
        return this.returnCode;
    }

    public String returnCodeMessage() {
        return errorMessage(this.returnCode);
    }

    /**
     * A code with no key in Krb5 yields null rather than an exception.
     */
    public static String errorMessage(int returnCode) {
        PropertyResource resource = PropertyResource.getExceptionInstance();
        String key = Krb5.getErrorMessageKey(returnCode);
        if (key != null) {
            return resource.getString(key);
        }
        return null;
    }

    @Override
    public String toString() {
        // Both formats print className and returnCode; the first also prints the message.
        PropertyResource resource = PropertyResource.getGeneralInstance();
        if (this.message != null) {
            return resource.getFormattedString(strings[7], new Object[] { this.className, new Integer(this.returnCode), this.message });
        }

        return resource.getFormattedString(strings[8], new Object[] { this.className, new Integer(this.returnCode) });
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public KRBError getError() {
        return this.krbError;
    }

    @Override
    public int hashCode() {
        // Example: returnCode 7 and no KRBError give 37 * 17 + 7 = 636; a KRBError adds one more
        // multiply-by-37 step with its hash.
        int result = 17;
        result = 37 * result + this.returnCode;
        if (this.krbError != null) {
            result = 37 * result + this.krbError.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KrbException)) {
            return false;
        }
        KrbException other = (KrbException) obj;
        if (this.returnCode != other.returnCode) {
            return false;
        }
        return this.krbError == null ? other.krbError == null : this.krbError.equals(other.krbError);
    }

    private static final String[] strings;

    static {
        // XOR-encoded string constants
        String[] encoded = {
            "", "", "", "", "", "", "", "", ""
        };
        // Same scheme as the builder's table but with its own five masks.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 63;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
