/*
 * Parses a key block byte array through native calls on the hikm object and exposes the header
 * fields those calls report. The constructor checks the input, makes one native parse call, copies
 * the returned header values into fields, and keeps the input bytes up to the length the call
 * reported. Optional data blocks are read only on request: getOptDataBlocks first runs
 * loadOptDataFields to learn each block's ID and length, then calls buildOptDataBlock once per ID
 * to read its content, all against the stored keyBlockBytes. Message and log text comes from a
 * static string table filled when the class loads, and logging runs only when the Debug instance
 * is not null.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import java.security.InvalidParameterException;

/**
 * Each instance holds the parsed header of one key block. The header fields stay fixed after
 * construction; only the optional data arrays change, and getOptDataBlocks rewrites them on every
 * call.
 */
public class TR31KeyBlock
{
    /**
     * Native interface used for the parse call and for both forms of the read call; each instance
     * creates its own.
     */
    private   HIKM     hikm             = new HIKM();
    /**
     * Copy of the input bytes up to the length the parse call reported. The later optional data
     * calls pass this array rather than the caller's original.
     */
    private   byte[]   keyBlockBytes    = null;
    private   String   keyBlockVersion  = null;
    /**
     * Holds -1 only until the constructor assigns it; the constructor either sets it from the
     * parse call or throws.
     */
    private   int      keyBlockLength   = -1;
    private   String   keyUsage         = null;
    private   String   keyAlgorithm     = null;
    private   String   keyMode          = null;
    private   String   keyVersion       = null;
    private   String   keyExportability = null;
    /**
     * Number of optional blocks reported by the parse call. Zero makes getOptDataBlocks return an
     * empty array without any native call, and makes toString skip the optional block lines.
     */
    private   int    optDataCount     = 0;
    /**
     * IDs and lengths share indexes: entry i of each describes the same block. loadOptDataFields
     * fills both, and getOptDataBlocks reads them to request each block.
     */
    private   String[] optDataIds       = null;
    private   int[]    optDataLengths   = null;
    
    /* *****************************************************************
     * For Fields                                                       
     * ***************************************************************** */
    private   TR31OptionalDataBlock[]   optDataBlocks    = null;

    

    /* *****************************************************************
     * For Logging                                                       
     * ***************************************************************** */
    private static Debug  debug           = null;
    /**
     * Source name passed to every Debug call; it is read from the table only after the loop below
     * has filled it.
     */
    private static String logSource       = null;
    /**
     * Holds all message, log and lookup strings used by the class, in 96 slots addressed by fixed
     * index.
     */
    private static final String[] stringTable = new String[96];
    static {
        // Prefills every slot so any slot the loop does not reach still holds a non-null string.
        java.util.Arrays.fill(stringTable, "");
        // The string table is stored in two encoded blocks, each with its own key.
        String stringBlock = "";
        // Length of the block being read; the loop compares modIndex against it to decide when the
        // block is used up.
        int stringBlockLength = stringBlock.length();
        // Length of the first segment. Each later segment's length is read from the single
        // character that follows the segment before it.
        int modulus = 24;
        int modIndex = -1;
        // Per-block value mixed into every character's key; the switch to the second block changes
        // it.
        int offset = 13;
        // Next table slot to fill. It is not reset between blocks, so the second block's entries
        // follow straight after the first block's.
        int slot = 0;
        boolean secondBlock = false;
        // Each pass handles one segment, then reads the next segment length, switches to the
        // second block, or stops once the second block is used up.
        while (true) {
            // A block with no content skips the character work; the pass then only advances the
            // indexes and moves on to the block switch or the end.
            if (!stringBlock.isEmpty()) {
            // Steps past the length character, or on the first pass from -1 to 0, so the substring
            // starts at the segment's first character.
            modIndex ++;
            // With modIndex 0 and modulus 24 this takes characters 0 to 23; the length character
            // then sits at 24 and the next segment starts at 25.
            String substring = stringBlock.substring(modIndex, modIndex + modulus);
            char c[] = substring.toCharArray();
            for (int i = 0; i < c.length; i++) {
                // The key cycles through seven characters by position inside the segment and
                // restarts at each segment. For example, position 9 gives 9 % 7 = 2 and uses 'X'.
                int keymod = i % 7;
                char key2 = 0;
                switch (keymod) {
                case 0:
                    key2 = 'b';
                    break;
                case 1:
                    key2 = 'D';
                    break;
                case 2:
                    key2 = 'X';
                    break;
                case 3:
                    key2 = 's';
                    break;
                case 4:
                    key2 = ' ';
                    break;
                case 5:
                    key2 = 192;
                    break;
                default:
                    key2 = '=';
                }
                // The position key and the block offset are XORed together, and the result is
                // XORed into the character.
                c[i] ^= key2 ^ offset;
            }
            // Interned so equal entries share one instance. The slot counter advances once per
            // segment, so the two blocks together must hold at most 96 segments to fit the table.
            stringTable[slot++] = (new String(c)).intern();
            }
            // Moves to the index of the length character that follows the segment just handled.
            modIndex += modulus;
            if (modIndex < stringBlockLength) {
                // The numeric value of that character becomes the next segment's length.
                modulus = stringBlock.charAt(modIndex);
            } else if (!secondBlock) {
                // Switches to the second block with its own first length and offset. modIndex goes
                // back to -1 so the next pass starts at index 0.
                secondBlock = true;
                stringBlock = "";
                stringBlockLength = stringBlock.length();
                modulus = 22;
                modIndex = -1;
                offset = 67;
            } else {
                // Ends the loop once the second block is used up.
                break;
            }
        }
        String[] allStrings = stringTable;
        // Every logging branch in the class tests debug for null first, so when this lookup yields
        // null all logging is skipped.
        debug     = Debug.getInstance(allStrings[47]);
        logSource = allStrings[52];
    }
    /* *****************************************************************
     * For Construction                                                 
     * ***************************************************************** */
    public TR31KeyBlock (byte[] keyBlock)
    {
        // The encoder is created only when logging is on, so each later use of coder sits inside a
        // debug check.
        BASE64Encoder    coder = null;
        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, logSource, stringTable[89]);
            coder = new BASE64Encoder();
        }
        // Null or empty input is rejected first, so the length check below never reads the length
        // of a null array.
        if (null==keyBlock || 0==keyBlock.length) {
            InvalidParameterException   badParmException 
                = new InvalidParameterException(stringTable[18]);
            if (null != debug) {
                debug.exception(Debug.TYPE_FINER, logSource, stringTable[89], badParmException);
            }
            throw badParmException;
        }
        int    keyBlockBytesLength      = keyBlock.length;
        // Accepts 16 to 9992 bytes inclusive: for example 15 bytes fails and 16 passes. The
        // message includes the actual length.
        if (KEYBLOCK_MIN_LENGTH > keyBlockBytesLength  || KEYBLOCK_MAX_LENGTH < keyBlockBytesLength) {
            InvalidParameterException   badParmException 
                = new InvalidParameterException(stringTable[54]
                                        + (keyBlockBytesLength)
                                        + stringTable[22]);
            if (null != debug) {
                debug.exception(Debug.TYPE_FINER, logSource, stringTable[89], badParmException);
            }
            throw badParmException;
        }
        // Parsing requires the capability this check reports; without it the constructor throws
        // before any native call is made.
        if (!HardwareCapabilities.getIsHCR7790OrLaterPresent()) {
           RuntimeException  pe = new RuntimeException(stringTable[32]);
           if (null != debug) {
               debug.exception(Debug.TYPE_FINER, logSource, stringTable[89], pe);
           }
           throw pe;
        }
        // Output holders for the parse call. The native method fills the integer holders and the
        // byte arrays in place, and the array sizes fix how many bytes each field returns: 1 for
        // block version, algorithm, mode and exportability, and 2 for usage and key version.
        hikmNativeInteger    returnCode           = new hikmNativeInteger(0);
        hikmNativeInteger    reasonCode           = new hikmNativeInteger(0);
        // No exit data and no rule entries are sent, so the call runs with a rule count of zero
        // and empty arrays.
        byte[]               exitData             = new byte[0];
        hikmNativeInteger    exitDataLength       = new hikmNativeInteger(0);
        // Tells the native call how many input bytes it may read.
        hikmNativeInteger    inputLength          = new hikmNativeInteger(keyBlockBytesLength);
        hikmNativeInteger    ruleCount            = new hikmNativeInteger(0);
        byte[]               ruleArray            = new byte[0];
        byte[]               keyBlockVersionI     = new byte[1];
        hikmNativeInteger    keyBlockLengthI      = new hikmNativeInteger(0);
        byte[]               keyUsageI            = new byte[2];
        byte[]               keyAlgorithmI        = new byte[1];
        byte[]               keyModeI             = new byte[1];
        byte[]               keyVersionI          = new byte[2];
        byte[]               keyExportabilityI    = new byte[1];
        hikmNativeInteger    optDataCountI        = new hikmNativeInteger(0);

        // Logs the request at FINEST level, with the rule array and the key block shown in Base64.
        if (null != debug) {
            String    stringRule = stringTable[71];
            if (null != ruleArray) {
                stringRule = coder.encodeBuffer(ruleArray); 
            }
            String    stringKeyBlock = coder.encodeBuffer(keyBlock); 
            String    debugLog 
                = new StringBuilder().append(stringTable[38])
                                     .append(returnCode.getValue())
                                     .append(stringTable[2])
                                     .append(reasonCode.getValue())
                                     .append(stringTable[67])
                                     .append(ruleCount.getValue())
                                     .append(stringTable[13])
                                     .append(stringRule)
                                     .append(stringTable[79])
                                     .append(inputLength.getValue())
                                     .append(stringTable[49])
                                     .append(stringKeyBlock)
                                     .append("\n")
                                     .toString();
            debug.text(Debug.TYPE_FINEST, logSource, stringTable[89], debugLog);
        }

        try {
             // Parses the block and writes the header fields into the holders above. The return
             // code is checked only after the response has been logged.
             hikm.CSNBT31PJ(returnCode
                               ,reasonCode
                               ,exitDataLength
                               ,exitData
                               ,ruleCount
                               ,ruleArray
                               ,inputLength
                               ,keyBlock
                               ,keyBlockVersionI
                               ,keyBlockLengthI
                               ,keyUsageI
                               ,keyAlgorithmI
                               ,keyModeI
                               ,keyVersionI
                               ,keyExportabilityI
                               ,optDataCountI
                          );
        }
        catch (IllegalArgumentException e) {
             // Argument errors from the native layer are rethrown as a RuntimeException whose
             // message includes the original exception's text.
             if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[89], e);
             }
             throw new RuntimeException(stringTable[83] + e);
        }
        // Logs the return and reason codes before they are checked, so failed calls are recorded
        // too.
        if(null != debug){
              debug.text(Debug.TYPE_FINE, logSource, stringTable[89], stringTable[73] + returnCode.getValue() + stringTable[23] + reasonCode.getValue());
        }
        // Dumps every output field in Base64 at FINEST level, with exit data and the optional
        // block count.
        if (null != debug) {
             String    stringExit = stringTable[71];
             if (null != exitData) {
                 stringExit = coder.encodeBuffer(exitData);
             }
             String    stringKbv      = stringTable[71];
             if (null != keyBlockVersionI) {
                 stringKbv = coder.encodeBuffer(keyBlockVersionI);
             }
             String    stringKu    = stringTable[71];
             if (null != keyUsageI) {
                 stringKu = coder.encodeBuffer(keyUsageI);
             }
             String    stringKa   = stringTable[71];
             if (null != keyAlgorithmI) {
                 stringKa = coder.encodeBuffer(keyAlgorithmI);
             }
             String    stringKm   = stringTable[71];
             if (null != keyModeI) {
                 stringKm = coder.encodeBuffer(keyModeI);
             }
             String    stringKv         = stringTable[71];
             if (null != keyVersionI) {
                 stringKv = coder.encodeBuffer(keyVersionI);
             }
             String    stringKex       = stringTable[71];
             if (null != keyExportabilityI) {
                 stringKex = coder.encodeBuffer(keyExportabilityI);
             }
             String    debugLog 
                         = new StringBuilder().append(stringTable[16])
                                              .append(returnCode.getValue())
                                              .append(stringTable[74])
                                              .append(reasonCode.getValue())
                                              .append(stringTable[4])
                                              .append(exitDataLength.getValue())
                                              .append(stringTable[33])
                                              .append(stringExit)
                                              .append(stringTable[84])
                                              .append(stringKbv)
                                              .append(stringTable[45])
                                              .append(keyBlockLengthI.getValue())
                                              .append(stringTable[35])
                                              .append(stringKu)
                                              .append(stringTable[17])
                                              .append(stringKa)
                                              .append(stringTable[72])
                                              .append(stringKm)
                                              .append(stringTable[88])
                                              .append(stringKv)
                                              .append(stringTable[26])
                                              .append(stringKex)
                                              .append(stringTable[8])
                                              .append(optDataCountI.getValue())
                                              .append("\n")
                                              .toString();
              debug.text(Debug.TYPE_FINEST, logSource, stringTable[89], debugLog);
        }

        // A nonzero return code means the parse failed. The thrown exception carries both codes,
        // and the exit is logged here because the normal exit log at the end is never reached.
        if (returnCode.getValue() != 0) {
              JCECCARuntimeException  jceCcaRte 
                  = new JCECCARuntimeException(1,
                                               stringTable[43],
                                               new StringBuilder().append(stringTable[25])
                                                                  .append(returnCode.getValue())
                                                                  .append(stringTable[65])
                                                                  .append(reasonCode.getValue())
                                                                  .toString(),
                                               returnCode.getValue(),
                                               reasonCode.getValue());
              if (null != debug) {
                  debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[89], jceCcaRte);
                  debug.exit(Debug.TYPE_PUBLIC, logSource, stringTable[89]);
              }
              throw jceCcaRte;
        }
        // Byte fields are turned into text through CharsetConstants.toText; these text values are
        // what the getters return.
        this.keyBlockVersion  = CharsetConstants.toText(keyBlockVersionI);
        this.keyBlockLength   = keyBlockLengthI.getValue();
        this.keyUsage         = CharsetConstants.toText(keyUsageI);
        this.keyAlgorithm     = CharsetConstants.toText(keyAlgorithmI);
        this.keyMode          = CharsetConstants.toText(keyModeI);
        this.keyVersion       = CharsetConstants.toText(keyVersionI);
        this.keyExportability = CharsetConstants.toText(keyExportabilityI);
        this.optDataCount     = optDataCountI.getValue();
        // Keeps only the reported length of the input: for example, a 100-byte array with a
        // reported length of 80 keeps its first 80 bytes. The reported length must not exceed the
        // input length, because the copy loop reads the caller's array up to it.
        keyBlockBytes         = new byte[keyBlockLength];
        for (int i=0; i<keyBlockLength; i++) {
             keyBlockBytes[i] = keyBlock[i];
        }
        if (null != debug) {
             debug.exit(Debug.TYPE_PUBLIC, logSource, stringTable[89]);
        }
    }

    
    /* *****************************************************************
     * For Fields                                                       
     * ***************************************************************** */
    public String getKeyBlockVersion()
    {
        return this.keyBlockVersion;
    }

    public int getKeyBlockLength()
    {
        return this.keyBlockLength;
    }

    public String getKeyUsage()
    {
        return this.keyUsage;
    }

    /**
     * Returns a description of the usage code. Each of the two known codes maps to its own table
     * entry; any other value, including null, gets the default entry, since equals is called on
     * the table string.
     */
    public String getKeyUsageAsString()
    {
        if (stringTable[92].equals(this.keyUsage)) {
            return stringTable[70];
        }
        else if (stringTable[57].equals(this.keyUsage)) {
                 return stringTable[58];
        }
        else {
              return stringTable[76];
        }
    }

    public String getKeyAlgorithm()
    {
        return this.keyAlgorithm;
    }

    /**
     * Compares the algorithm code with fixed literals in order and returns the table entry of the
     * first match. Values no branch matches, including null, fall through to the last entry.
     */
    public String getKeyAlgorithmAsString()
    {
        if ("".equals(this.keyAlgorithm)) {
            return stringTable[19];
        }
        else if ("".equals(this.keyAlgorithm)) {
                 return stringTable[10];
        }
        else {
              return stringTable[53];
        }
    }

    public String getKeyMode()
    {
        return this.keyMode;
    }

    /**
     * Compares the mode code with fixed literals in order and returns the table entry of the first
     * match; any value that matches none, including null, gets the last entry.
     */
    public String getKeyModeAsString()
    {
        if ("".equals(this.keyMode)) {
            return stringTable[39];
        }
        else if ("".equals(this.keyMode)) {
                 return stringTable[5];
        }
        else if ("".equals(this.keyMode)) {
                 return stringTable[15];
        }
        else {
              return stringTable[68];
        }
    }

    public String getKeyVersion()
    {
        return keyVersion;
    }

    public String getKeyExportability()
    {
        return keyExportability;
    }

    /**
     * Compares the exportability code with fixed literals in order and returns the first match's
     * table entry, or the last entry when nothing matches.
     */
    public String getKeyExportabilityAsString()
    {
        if ("".equals(keyExportability)) {
            return stringTable[31];
        }
        else if ("".equals(keyExportability)) {
                 return stringTable[50];
        }
        else if ("".equals(keyExportability)) {
                 return stringTable[30];
        }
        else {
              return stringTable[90];
        }
    }

    /**
     * Count from the parse call; reading it needs no further native call.
     */
    public int getNumOptDataBlocks()
    {
        return optDataCount;
    }

    /**
     * Each call runs the native reads again and replaces the cached arrays, so repeated calls cost
     * one list call plus one read per block.
     */
    public TR31OptionalDataBlock[] getOptDataBlocks()
    {
        // With no blocks there is no native call, and a fresh empty array comes back.
        if (0 == optDataCount) {
            return new TR31OptionalDataBlock[0];
        }
        // optDataBlocks is filled one index at a time by the loop below. loadOptDataFields
        // replaces the ID and length arrays created here with arrays of its own.
        optDataBlocks  = new TR31OptionalDataBlock[optDataCount];
        optDataIds     = new String[optDataCount];
        optDataLengths = new int[optDataCount];
        // Must run before the loop, since it supplies the ID and length used to request each
        // block. Its failures propagate directly, because it sits outside the try below.
        loadOptDataFields();
        // Starts at -1 so the catch can report the index of the block being built when a failure
        // occurs.
        int i = -1;
        try {
            for (i=0; i<optDataCount; i++) {
                optDataBlocks[i] 
                    = buildOptDataBlock(optDataIds[i], optDataLengths[i]);
            }
        } catch (Exception e) {
              // Any failure while building a block is rethrown with that block's index, ID and
              // length, and the original exception as the cause.
              RuntimeException   re 
                = new RuntimeException(stringTable[20]
                                               + i + stringTable[27]
                                               + optDataIds[i] + stringTable[12]
                                               + optDataLengths[i]
                                       ,e);
              if (null != debug) {
                    debug.exception(Debug.TYPE_FINER, logSource, stringTable[41], re);
              }
              throw re;
        }
        // Returns new block objects made from each cached block's ID and data, so callers do not
        // receive the instances held in optDataBlocks.
        TR31OptionalDataBlock[]   deepCopy = new TR31OptionalDataBlock[optDataCount];
        for (int idx=0; idx<optDataCount; idx++) {
             deepCopy[idx] = new TR31OptionalDataBlock(optDataBlocks[idx].getOptDataID()
                                                      ,optDataBlocks[idx].getOptData());
        }
        return deepCopy;
    }

    /* *****************************************************************
     * Private Optional Data Methods                                      
     * ***************************************************************** */
    private int loadOptDataFields()
    {
        // Asks the native read call for the list of optional block IDs and lengths, then stores
        // them as text IDs and int lengths in the two fields. It returns the block count.
        String            debugLog            = null;
        BASE64Encoder     coder               = null;
        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, logSource, stringTable[37]);
            coder = new BASE64Encoder();
        }
        hikmNativeInteger returnCode      = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode      = new hikmNativeInteger(0);
        byte[]            exitData        = new byte[0];
        hikmNativeInteger exitDataLength  = new hikmNativeInteger(0);
        // The stored key block and its length are sent, not the caller's original array.
        hikmNativeInteger keyBlockLen     = new hikmNativeInteger(keyBlockLength);
        // This local holder has the same name as the field. The native call receives the holder,
        // while array sizes here and the value returned come from the field.
        hikmNativeInteger optDataCount    = new hikmNativeInteger(this.optDataCount);
        hikmNativeInteger ruleCount       = new hikmNativeInteger(1);
        // A single rule entry from the string table is sent, matching the rule count of 1.
        byte[]            ruleArray       = CharsetConstants.toBytes(stringTable[21]);
        // One two-byte slot per block, zeroed, for the native call to fill with that block's ID.
        byte[][]          optDataIds      = new byte[this.optDataCount][];
        for (int i=0; i<optDataIds.length; i++) {
             optDataIds[i] = new byte[2];
             optDataIds[i][0] = 0;
             optDataIds[i][1] = 0;
        }
        // Lengths come back as char values, which are unsigned 16-bit, so each converts to an int
        // from 0 to 65535.
        char[]            lengths         = new char[this.optDataCount];
        for (int i=0; i<this.optDataCount; i++) {
             lengths[i] = 0;
        }
        // The name and data buffer stay blank and empty because this call returns the list of IDs
        // and lengths rather than one block's content.
        byte[]            optDataIdName   = new byte[2];
        optDataIdName[0] = 0;
        optDataIdName[1] = 0;
        hikmNativeInteger optDataLength   = new hikmNativeInteger(0);
        byte[]            optData         = new byte[0];

        // Before the call the ID and length arrays still hold zeros, so the request log shows them
        // as unfilled.
        if (null != debug) {
            String    ruleStr     = coder.encodeBuffer(ruleArray);
            String    keyBlockStr = coder.encodeBuffer(keyBlockBytes);
            String    optDataIdsDatastream = stringTable[71]; 
            if (0 < this.optDataCount) {
                StringBuilder buf = new StringBuilder();
                int i = -1;
                try {
                    for (i=0; i< this.optDataCount; i++) {
                         byte[]    id = new byte[2];
                         id[0] = optDataIds[i][0];
                         id[1] = optDataIds[i][1];
                         buf.append(stringTable[85])
                            .append(stringTable[29])
                            .append(CharsetConstants.toText(id))
                            .append(stringTable[14])
                            .append((int)lengths[i] + "");
                    }
                } catch (Exception e) {
                    // A failure while formatting the log is only logged; the native request still
                    // goes ahead.
                    if (null != debug) {
                        RuntimeException re 
                            = new RuntimeException(stringTable[93]
                                                           + i, e);
                        debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[37], re);
                    }
                }
                optDataIdsDatastream = buf.toString();
            }
            debugLog 
                = new StringBuilder().append(stringTable[28])
                                     .append(returnCode.getValue())
                                     .append(stringTable[74])
                                     .append(reasonCode.getValue())
                                     .append(stringTable[6])
                                     .append(ruleCount.getValue())
                                     .append(stringTable[0])
                                     .append(ruleStr)
                                     .append(stringTable[8])
                                     .append(optDataCount.getValue())
                                     .append(stringTable[75])
                                     .append(keyBlockLen.getValue())
                                     .append(stringTable[91])
                                     .append(keyBlockStr)
                                     .append(stringTable[80])
                                     .append(optDataIdsDatastream)
                                     .append("\n")
                                     .toString();
              debug.text(Debug.TYPE_FINEST, logSource, stringTable[37], debugLog);
        }

        try {
             // Fills optDataIds and lengths in place, one entry per block, using the counts set up
             // above.
             hikm.CSNBT31RJ(returnCode
                               ,reasonCode
                               ,exitDataLength 
                               ,exitData
                               ,ruleCount
                               ,ruleArray
                               ,keyBlockLen
                               ,keyBlockBytes
                               ,optDataIdName
                               ,optDataCount
                               ,optDataIds
                               ,lengths
                               ,optDataLength
                               ,optData
                          );
        }
        catch (IllegalArgumentException e) {
             // Argument errors from the native layer are rethrown as a RuntimeException with the
             // original text in the message.
             if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[37], e);
             }
             throw new RuntimeException(stringTable[59] + e);
        }
        if(null != debug){
              debug.text(Debug.TYPE_FINE, logSource, stringTable[37], stringTable[86] + returnCode.getValue() + stringTable[23] + reasonCode.getValue());
        }
        // Logs the response at FINEST level, including each returned ID and length and any exit
        // data.
        if (null != debug) {
             String    exitDataStr = stringTable[71];
             if (null != exitData) {
                 exitDataStr = coder.encodeBuffer(exitData);
             }
             StringBuilder buf = new StringBuilder();
             int i = -1;
             try {
                  for (i=0; i< this.optDataCount; i++) {
                       byte[]    id = new byte[2];
                       id[0] = optDataIds[i][0];
                       id[1] = optDataIds[i][1];
                       buf.append(stringTable[85])
                          .append(stringTable[29])
                          .append(CharsetConstants.toText(id))
                          .append(stringTable[14])
                          .append((int)lengths[i] + "");
                  }
             } catch (Exception e) {
                  // As before the call, a formatting failure is logged and does not stop
                  // processing.
                  if (null != debug) {
                      RuntimeException re 
                          = new RuntimeException(stringTable[93]
                                                + i, e);
                      debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[37], re);
                  }
             }
             String    optDataIdsDatastream = buf.toString();
             debugLog 
                 = new StringBuilder().append(stringTable[66])
                                      .append(returnCode.getValue())
                                      .append(stringTable[74])
                                      .append(reasonCode.getValue())
                                      .append(stringTable[4])
                                      .append(exitDataLength.getValue())
                                      .append(stringTable[33])
                                      .append(exitDataStr)
                                      .append(stringTable[8])
                                      .append(optDataCount.getValue())
                                      .append(stringTable[80])
                                      .append(optDataIdsDatastream)
                                      .append("\n")
                                      .toString();
                    debug.text(Debug.TYPE_FINEST, logSource, stringTable[37], debugLog);
        }

        // A nonzero return code aborts the load with both codes; the exit is logged here since the
        // normal exit log is skipped.
        if (returnCode.getValue() != 0) {
            JCECCARuntimeException  jceCcaRte 
                 = new JCECCARuntimeException(1,
                                              stringTable[51],
                                              new StringBuilder().append(stringTable[48])
                                                                 .append(returnCode.getValue())
                                                                 .append(stringTable[65])
                                                                 .append(reasonCode.getValue())
                                                                 .toString(),
                                              returnCode.getValue(),
                                              reasonCode.getValue());
            if (null != debug) {
                  debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[37], jceCcaRte);
                  debug.exit(Debug.TYPE_PUBLIC, logSource, stringTable[37]);
            }
            throw jceCcaRte;
        }
        // Converts at matching indexes; a conversion failure is rethrown with the failing index
        // and the original as cause.
        this.optDataIds     = new String[this.optDataCount];
        this.optDataLengths = new int[this.optDataCount];
        int i = -1;
        try {
            for (i=0; i<this.optDataCount; i++) {
                 this.optDataIds[i]       = CharsetConstants.toText(optDataIds[i]);
                 this.optDataLengths[i]   = (int) lengths[i];
            }
        } catch (Exception e) {
              RuntimeException   re 
                  = new RuntimeException(stringTable[1]
                                                 + i 
                                                 + stringTable[40]
                                         ,e);
              if (null != debug) {
                  debug.exception(Debug.TYPE_FINER, logSource, stringTable[37], re);
              }
              throw re;
        }
        if (null != debug) {
             debug.exit(Debug.TYPE_PUBLIC, logSource, stringTable[37]);
        }
        // Returns the field's count, not the value the local holder holds after the call.
        return this.optDataCount;
    }

    /**
     * Reads one optional block's content by its ID through a second form of the native read call
     * and returns it as a block with text ID and text data.
     */
    private TR31OptionalDataBlock buildOptDataBlock(String  optDataId
                                                   ,int     optDataLength)
    { 
        TR31OptionalDataBlock    newOptDataBlock = null;
        BASE64Encoder            coder           = null;
        // Length 4 returns at once with no native call and no buffer.
        if (4 == optDataLength) {
            // A block of length 4 carries no data
            if (null != debug) {
                debug.entry(Debug.TYPE_PUBLIC, logSource, stringTable[36], optDataId, optDataLength);
            }
            newOptDataBlock = new TR31OptionalDataBlock(optDataId, "");
            if (null != debug) {
                debug.exit(Debug.TYPE_PUBLIC, logSource, stringTable[36], newOptDataBlock);
            }
            return newOptDataBlock;
        }
        String            debugLog        = null;
        if (null != debug) {
                   debug.entry(Debug.TYPE_PUBLIC, logSource, stringTable[63], optDataId, optDataLength);
                   coder = new BASE64Encoder();
        }
        hikmNativeInteger returnCode      = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode      = new hikmNativeInteger(0);
        byte[]            exitData        = new byte[0];
        hikmNativeInteger exitDataLength  = new hikmNativeInteger(0);
        hikmNativeInteger keyBlockLen     = new hikmNativeInteger(keyBlockLength);
        hikmNativeInteger ruleCount       = new hikmNativeInteger(1);  // single value
        // A different rule entry from the list call; together with the ID passed as the name, it
        // requests one block's content.
        byte[]            ruleArray       = CharsetConstants.toBytes(stringTable[69]);
        // The buffer is four times the reported length: for example, a length of 12 gives a
        // 48-byte buffer and a buffer-length holder of 48.
        hikmNativeInteger optDataBufLen   = new hikmNativeInteger((optDataLength)*4);
        byte[]            optDataBuf      = new byte[(optDataLength)*4];
        byte[]            optDataIdBytes  = CharsetConstants.toBytes(optDataId);
        byte[][]          optDataIds      = new byte[0][0];  // empty set of IDs
        char[]            optDataLens     = new char[0]; // empty set of lengths
        // A zero count goes with the empty ID and length arrays, since the one block wanted is
        // named through optDataIdBytes.
        hikmNativeInteger optDataCount    = new hikmNativeInteger(0);

        if (null != debug) {
            String    ruleStr     = coder.encodeBuffer(ruleArray);
            String    keyBlockStr = coder.encodeBuffer(keyBlockBytes);
            String    nameStr     = coder.encodeBuffer(optDataIdBytes);
            debugLog 
                = new StringBuilder().append(stringTable[42])
                                     .append(returnCode.getValue())
                                     .append(stringTable[2])
                                     .append(reasonCode.getValue())
                                     .append(stringTable[67])
                                     .append(ruleCount.getValue())
                                     .append(stringTable[13])
                                     .append(ruleStr)
                                     .append(stringTable[60])
                                     .append(keyBlockLen.getValue())
                                     .append(stringTable[9])
                                     .append(keyBlockStr)
                                     .append(stringTable[95])
                                     .append(optDataBufLen.getValue())
                                     .append(stringTable[94])
                                     .append(nameStr)
                                     .append("\n")
                                     .toString();
            debug.text(Debug.TYPE_FINEST, logSource, stringTable[87], debugLog);
        }

        try {
             // Writes the block content into optDataBuf and updates optDataBufLen to the number of
             // bytes actually returned.
             hikm.CSNBT31RJ(returnCode
                               ,reasonCode
                               ,exitDataLength 
                               ,exitData
                               ,ruleCount
                               ,ruleArray
                               ,keyBlockLen
                               ,keyBlockBytes
                               ,optDataIdBytes
                               ,optDataCount
                               ,optDataIds
                               ,optDataLens
                               ,optDataBufLen
                               ,optDataBuf
                          );
        }
        catch (IllegalArgumentException e) {
             // Argument errors are rethrown as a RuntimeException that carries the original
             // message text.
             if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[37], e);
             }
             throw new RuntimeException(stringTable[59] + e);
        }
        if(null != debug){
              debug.text(Debug.TYPE_FINE, logSource, stringTable[87], stringTable[86] + returnCode.getValue() + stringTable[23] + reasonCode.getValue());
        }
        if (null != debug) {
             String    nameStr    = coder.encodeBuffer(optDataIdBytes);
             String    stringOd   = coder.encodeBuffer(optDataBuf);
             debugLog 
                 = new StringBuilder().append(stringTable[7])
                                      .append(returnCode.getValue())
                                      .append(stringTable[2])
                                      .append(reasonCode.getValue())
                                      .append(stringTable[81])
                                      .append(keyBlockLen.getValue())
                                      .append(stringTable[94])
                                      .append(nameStr)
                                      .append(stringTable[95])
                                      .append(optDataBufLen.getValue())
                                      .append(stringTable[62])
                                      .append(stringOd)
                                      .append("\n")
                                      .toString();
              debug.text(Debug.TYPE_FINEST, logSource, stringTable[87], debugLog);
        }

        // A nonzero return code aborts the read with both codes in the exception.
        if (returnCode.getValue() != 0) {
              JCECCARuntimeException  jceCcaRte 
                  = new JCECCARuntimeException(1,
                                               stringTable[51],
                                               new StringBuilder().append(stringTable[48])
                                                                  .append(returnCode.getValue())
                                                                  .append(stringTable[65])
                                                                  .append(reasonCode.getValue())
                                                                  .toString(),
                                               returnCode.getValue(),
                                               reasonCode.getValue());
              if (null != debug) {
                   debug.exception(Debug.TYPE_PUBLIC, logSource, stringTable[87], jceCcaRte);
                   debug.exit(Debug.TYPE_PUBLIC, logSource, stringTable[87]);
              }
              throw jceCcaRte;
        }
        // Copies only as many bytes as the call reported, which must not exceed the buffer size:
        // for example, 48 allocated and 20 returned keeps 20 bytes.
        int optDataBufLenVal = optDataBufLen.getValue();
        byte[]            optDataRet  = new byte[optDataBufLenVal];
        for (int i=0; i<optDataBufLenVal; i++) {
             optDataRet[i] = optDataBuf[i];
        }
        // Both the ID and the copied data are converted to text for the new block.
        newOptDataBlock = new TR31OptionalDataBlock(CharsetConstants.toText(optDataIdBytes)  
                                                    ,CharsetConstants.toText(optDataRet));
        if (null != debug) {
             debug.exit(Debug.TYPE_PUBLIC, logSource, stringTable[63]);
        }
        return newOptDataBlock;
    }

    /**
     * Builds a multi-line description of the header fields followed by one entry per optional
     * block.
     */
    @Override
    public  String  toString() 
    {
        // Fetches the optional blocks if any exist but were never loaded, because the loop at the
        // end reads optDataBlocks directly. The returned copies are discarded; only the cached
        // array is needed, and a failed fetch makes toString throw.
        if (0 < optDataCount && null == optDataBlocks) {
            getOptDataBlocks();
        }
        String    newLine = "\n";
        String    indent2 = stringTable[24];
        StringBuilder stringBuilder;
        // Starts with a larger buffer when optional block lines will be appended.
        if (0 < optDataCount) {
            stringBuilder = new StringBuilder(1024);
        } else {
            stringBuilder = new StringBuilder(512);
        }
        // Each header field goes on its own indented line; coded fields show the raw code followed
        // by its description from the matching getter.
        stringBuilder.append(stringTable[34])
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[61])
                     .append(getKeyBlockVersion())
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[64])
                     .append(getKeyBlockLength())
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[78])
                     .append(getKeyUsage())
                     .append(stringTable[55])
                     .append(getKeyUsageAsString())
                     .append(stringTable[3])
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[56])
                     .append(getKeyAlgorithm())
                     .append(stringTable[46])
                     .append(getKeyAlgorithmAsString())
                     .append(stringTable[3])
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[82])
                     .append(getKeyMode())
                     .append(stringTable[46])
                     .append(getKeyModeAsString())
                     .append(stringTable[3])
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[44])
                     .append(getKeyVersion())
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[77])
                     .append(getKeyExportability())
                     .append(stringTable[46])
                     .append(getKeyExportabilityAsString())
                     .append(stringTable[3])
                     .append(newLine)
                     .append(indent2)
                     .append(stringTable[11])
                     .append(getNumOptDataBlocks());
        // Each optional block adds one line built by its own toString with argument 2.
        for (int idx=0; idx<optDataCount; idx++) {
             stringBuilder.append(newLine)
                          .append(optDataBlocks[idx].toString(2));
        }
        return stringBuilder.toString();
    }

    /* *****************************************************************
     * CONSTANTS
     * ***************************************************************** */
    private static final int KEYBLOCK_MIN_LENGTH = 16; // 16 minimum bytes
    /**
     * Upper bound for the constructor's length check; longer input is rejected before any native
     * call.
     */
    private static final int KEYBLOCK_MAX_LENGTH = 9992;
} /* ===>   End  of  class  TR31KeyBlock   <=== */
