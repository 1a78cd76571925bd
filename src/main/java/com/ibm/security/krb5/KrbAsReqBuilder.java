/*
 * Runs one Kerberos AS exchange for a client principal whose long-term keys come from either a
 * password copy or a KeyTab. Callers set options, target and addresses while in INIT, then call
 * action, which moves to REQ_OK, sends through KdcComm, retries once with a pre-authentication key
 * on return code 24 or 25, and decrypts the reply. PA-DATA from the error and the reply collects
 * in paData, and getKeys(true) later derives keys with those salts.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.EncryptionTypeBase;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * Only the setters, getKeys(false) and action run in INIT; getKeys(true), getCreds and getCCreds
 * need REQ_OK; nothing runs once DESTROYED.
 */
public class KrbAsReqBuilder {
    private KDCOptions options;
    private PrincipalName principal;
    private PrincipalName target;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;

    private HostAddresses addresses;

    /**
     * Null in keytab mode; getKeys, buildRequest and sendRequest choose their branch by whether it
     * is null.
     */
    private final char[] password;
    private final KeyTab keyTab;

    /**
     * Replaced by the error's entries on a retry, then extended with the reply's entries in
     * handleReply.
     */
    private PAData[] paData;
    int[] etypes;

    private KrbAsReq request;
    private KrbAsRep reply;

    private static Krb5Debug debug;

    private State state;

    private static final String[] strings;

    private void setClient(PrincipalName client) throws KrbException {
        principal = client;
        state = State.INIT;
    }

    public KrbAsReqBuilder(PrincipalName principal, KeyTab keyTab) throws KrbException {
        setClient(principal);
        this.keyTab = keyTab;
        this.password = null;
    }

    public KrbAsReqBuilder(PrincipalName principal, char[] password) throws KrbException {
        setClient(principal);
        this.password = password.clone();
        this.keyTab = null;
    }

    /**
     * Returns one key per default etype, in getDefaults order. With useSubKey true, REQ_OK
     * guarantees paData holds what the KDC sent; in keytab mode there is no password, so
     * strings[1] is reported through I18NException instead.
     */
    public EncryptionKey[] getKeys(boolean useSubKey) throws KrbException {
        checkState(useSubKey ? State.REQ_OK : State.INIT, strings[0]);

        if (password != null) {
            try {
                int[] ktypes = EncryptionTypeBase.getDefaults(strings[2]);
                EncryptionKey[] encKeyList = new EncryptionKey[ktypes.length];
                String salt = null;

                /* Derive a key for every type the KDC sent salt info for */
                for (int i = 0; i < ktypes.length; i++) {
                    PAData.SaltAndParams sp;

                    sp = PAData.getSaltAndParams(ktypes[i], paData);
                    if (sp == null) {
                        continue;
                    }

                    /* Remember a salt sent by the KDC, except for etype 23 */
                    if (ktypes[i] != 23 && sp.salt != null) {
                        salt = sp.salt;
                    }
                    encKeyList[i] = EncryptionKey.acquireSecretKey(principal, password, ktypes[i], sp);
                }

                // Fallback when no entry gave a usable salt. Example: three default etypes with
                // salt info only for the first; slot 0 uses its params, and slots 1 and 2 are
                // filled below with that salt and null params.
                if (salt == null) {
                    salt = principal.getSalt();
                }
                for (int i = 0; i < ktypes.length; i++) {
                    if (encKeyList[i] == null) {
                        encKeyList[i] = EncryptionKey.acquireSecretKey(password, salt, ktypes[i], null);
                    }
                }

                return encKeyList;
            } catch (IOException e) {
                KrbException krbE = new KrbException(909);
                krbE.initCause(e);
                throw krbE;
            }
        } else {
            I18NException.throwIllegalStateException(strings[1]);
            return null;
        }
    }

    public void setOptions(KDCOptions options) {
        checkState(State.INIT, strings[10]);
        this.options = options;
    }

    public void setTarget(PrincipalName target) {
        checkState(State.INIT, strings[7]);
        this.target = target;
    }

    public void setAddresses(HostAddresses addrs) {
        checkState(State.INIT, strings[3]);
        this.addresses = addrs;
    }

    /**
     * key is null on the first attempt. In keytab mode the etype list comes from the defaults
     * matched against the principal's keytab keys.
     */
    private KrbAsReq buildRequest(EncryptionKey key) throws KrbException, IOException {
       int[] eTypes;
       if (password != null) {
           eTypes = EncryptionTypeBase.getDefaults(strings[13]);
       } else {
           EncryptionKey[] encKeys =
               Krb5Util.keysFromJavaxKeyTab(keyTab, principal);

           eTypes = EncryptionTypeBase.getDefaultsForKeys(strings[12], encKeys);
           // The keys were loaded only to choose etypes, so they are destroyed at once.
           for (EncryptionKey encKey : encKeys) {
               encKey.destroy();
           }
       }

       return new KrbAsReq(
           key,
           options,
           principal,
           target,
           startTime,
           endTime,
           renewTill,
           eTypes,
           addresses);
    }

    private KrbAsReqBuilder handleReply() throws KrbException, Asn1Exception, IOException {
        if (keyTab != null) {
            reply.decryptUsingKeyTab(keyTab, request, principal);
        } else {
            reply.decryptUsingPassword(password, request, principal);
        }

        if (reply.getPAData() != null) {
            if (paData == null || paData.length == 0) {
                paData = reply.getPAData();
            } else {
                // Append the reply's PA-DATA to the existing entries
                int newlen = reply.getPAData().length;
                // Example: two stored entries plus three from the reply give five, with the
                // reply's entries at indices 2 to 4; an empty reply array changes nothing.
                if (newlen > 0) {
                    int oldlen = paData.length;
                    paData = Arrays.copyOf(paData, paData.length + newlen);
                    System.arraycopy(reply.getPAData(), 0, paData, oldlen, newlen);
                }
            }
        }

        return this;
    }

    /**
     * Any other KrbException code, or any failure on the retry, is rethrown; IOException from
     * sending is not caught.
     */
    private KrbAsReqBuilder sendRequest() throws KrbException, IOException {
        boolean retry = false;
        KdcComm comm = new KdcComm(principal.getRealmAsString());
        EncryptionKey preAuthKey = null;

        while (true) {
            try {
                request = buildRequest(preAuthKey);
                byte[] response = comm.send(request.encoding());
                reply = new KrbAsRep(response);
                break;
            } catch (KrbException e) {
                if (retry) {
                    throw e;
                }

                if (e.returnCode() == 24 || e.returnCode() == 25) {
                    debug.out(4, strings[4]);
                    retry = true;
                } else {
                    throw e;
                }

                KRBError error = e.getError();
                // The first default etype is passed alongside the error's PA-DATA.
                int preauthEType = PAData.getPreferredEType(error.getPA(), EncryptionTypeBase.getDefaults(strings[5])[0]);
                if (password == null) {
                    // The matching key is cloned before every loaded key is destroyed; if none
                    // matches, preAuthKey is null and the retry goes out without one.
                    EncryptionKey[] encKeys = Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
                    preAuthKey = EncryptionKey.findKey(preauthEType, encKeys);
                    if (preAuthKey != null) {
                        preAuthKey = (EncryptionKey) preAuthKey.clone();
                    }
                    for (EncryptionKey key : encKeys) {
                        key.destroy();
                    }
                } else {
                    preAuthKey = EncryptionKey.acquireSecretKey(
                        principal,
                        password,
                        preauthEType,
                        PAData.getSaltAndParams(preauthEType, error.getPA()));
                }

                // Keeping these lets handleReply append the reply's entries and getKeys reuse the
                // salts.
                paData = error.getPA();
            }
        }
        return this;
    }

    /**
     * State changes before sending, so a failed exchange still leaves REQ_OK and action cannot run
     * again.
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception, IOException {
        checkState(State.INIT, strings[8]);
        state = State.REQ_OK;
        return sendRequest().handleReply();
    }

    public Credentials getCreds() throws Exception {
        checkState(State.REQ_OK, strings[9]);
        return reply.getCreds();
    }

    public CCacheCredentials getCCreds() {
        checkState(State.REQ_OK, strings[11]);
        return reply.getCCreds();
    }

    /**
     * The keytab is left untouched; every later checked call fails.
     */
    public void destroy() {
        state = State.DESTROYED;
        if (password != null) {
            Arrays.fill(password, (char) 0);
        }
    }

    /**
     * On mismatch the exception receives cmd and the expected state joined with strings[6].
     */
    private void checkState(State state, String cmd) {
        if (this.state != state) {
            I18NException.throwIllegalStateException(cmd, new String[] { state + strings[6] });
        }
    }

    static {
        // XOR-encoded string constants
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with a mask that cycles through five values by position, and the
        // result is interned.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // Built at class initialisation, so the label holds the name of the initialising thread.
        debug = new Krb5Debug(strings[14] + Thread.currentThread().getName() + strings[15]);
    }
}
