/*
 * Gates diagnostic output by category. A BitSet indexed by the OPTS_ constants records which
 * categories are on, and out prints a message or a hex dump to standard output only when its
 * category or OPTS_ALL is set. The static initializer builds the string tables and reads the debug
 * property once through a privileged action. Each constructor that does not get a BitSet parses
 * that shared property into its own set. set and unset change the bits at run time, and any
 * failure while parsing or printing resets the instance to an empty set, which silences it.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {
  /**
   * Values 1 to 11 serve both as bit indexes into enabledOptions and as indexes into
   * categoryNames, whose twelve entries make 11 the highest usable value.
   */
  public static final int OPTS_ALL = 1;
  
  public static final int OPTS_OFF = 2;
  
  public static final int OPTS_CAT_APPLICATION = 3;
  
  public static final int OPTS_CAT_CONTEXT = 4;
  
  public static final int OPTS_CAT_CREDENTIAL = 5;
  
  public static final int OPTS_CAT_MARSHAL = 6;
  
  public static final int OPTS_CAT_MIC = 7;
  
  public static final int OPTS_CAT_PROVIDER = 8;
  
  public static final int OPTS_CAT_WRAP = 9;
  
  public static final int OPTS_CAT_UNMARSHAL = 10;
  
  public static final int OPTS_CAT_QOP = 11;
  
  /**
   * Twelve bits cover index 0 and the eleven option values; BitSet grows on demand, so this is
   * only the initial size.
   */
  private final int bitSetSize = 12;
  
  private BitSet enabledOptions;
  
  private HexDumpEncoder hexEncoder;
  
  /**
   * Shared by every instance and read once at class load; a null value makes parseDebugOptions
   * enable OPTS_CAT_APPLICATION alone.
   */
  private static String debugProperty;
  
  /**
   * Printed just before parseDebugOptions ends the process.
   */
  private static String lastError;
  
  private static final String[] categoryNames;
  
  private static final String[] decodedStrings;
  
  /**
   * If parsing throws, the instance keeps an empty set, so construction still succeeds but nothing
   * is ever printed.
   */
  public Debug() {
    this.enabledOptions = new BitSet(bitSetSize);
    this.hexEncoder = new HexDumpEncoder();
    try {
      parseDebugOptions();
    } catch (Exception e) {
      System.out.println(decodedStrings[12] + e.toString());
      this.enabledOptions = new BitSet(bitSetSize);
    } 
  }
  
  /**
   * A non-null argument is stored by reference, so later set and unset calls also change the
   * caller's BitSet; null falls back to parsing the property.
   */
  public Debug(BitSet enabledOptions) {
    this.enabledOptions = new BitSet(bitSetSize);
    this.hexEncoder = new HexDumpEncoder();
    try {
      if (enabledOptions != null) {
        this.enabledOptions = enabledOptions;
      } else {
        parseDebugOptions();
      } 
    } catch (Exception e) {
      System.out.println(decodedStrings[13] + e.toString());
      new BitSet(bitSetSize);
    } 
  }
  
  /**
   * OPTS_ALL and OPTS_OFF are switches, not categories, so messages tagged with them are dropped.
   * The thread name is added only when the message lacks it: for thread "main" and message "main
   * started" the line is the category name, an empty field, then the message.
   */
  public void out(int option, String message) {
    String threadName = Thread.currentThread().getName();
    if (option == OPTS_ALL || option == OPTS_OFF)
      return; 
    try {
      if (!on(option))
        return; 
      System.out.println(categoryNames[option] + " " + 
          ((message.indexOf(threadName) >= 0) ? "" : threadName) + " " + message);
      System.out.flush();
    } catch (Exception e) {
      System.out.println(decodedStrings[0] + e.toString());
      this.enabledOptions = new BitSet(bitSetSize);
    } 
  }
  
  /**
   * The dump always carries the thread name, and a null array prints a fixed notice instead of a
   * dump.
   */
  public void out(int option, byte[] data) {
    String threadName = Thread.currentThread().getName();
    if (option == OPTS_ALL || option == OPTS_OFF)
      return; 
    try {
      if (!on(option))
        return; 
      if (data == null) {
        System.out.println(categoryNames[option] + decodedStrings[37]);
        System.out.flush();
        return;
      } 
      String encoding = this.hexEncoder.encodeBuffer(data);
      System.out.println(categoryNames[option] + " " + threadName + " " + encoding);
      System.out.flush();
    } catch (Throwable e) {
      this.enabledOptions = new BitSet(bitSetSize);
    } 
  }
  
  /**
   * Label and bytes print as two separate outputs, each gated by the same option.
   */
  void dumpBytes(int option, byte[] data, String label) {
    out(option, label);
    out(option, data);
  }
  
  /**
   * True when OPTS_ALL or any category bit is set; bit 0 and OPTS_OFF are not consulted.
   */
  public boolean on() {
    return (this.enabledOptions.get(OPTS_ALL) || this.enabledOptions.get(OPTS_CAT_APPLICATION) || this.enabledOptions.get(OPTS_CAT_CONTEXT) || this.enabledOptions.get(OPTS_CAT_CREDENTIAL) || this.enabledOptions.get(OPTS_CAT_MARSHAL) || this.enabledOptions.get(OPTS_CAT_MIC) || this.enabledOptions.get(OPTS_CAT_PROVIDER) || this.enabledOptions.get(OPTS_CAT_WRAP) || this.enabledOptions.get(OPTS_CAT_UNMARSHAL) || this.enabledOptions.get(OPTS_CAT_QOP));
  }
  
  /**
   * OPTS_ALL enables every category, so on(OPTS_CAT_MIC) is true when only bit 1 is set.
   */
  public boolean on(int option) {
    return (this.enabledOptions.get(option) || this.enabledOptions.get(OPTS_ALL));
  }
  
  /**
   * OPTS_OFF is never stored; it replaces the set with an empty one. Setting OPTS_ALL keeps the
   * individual bits, and while it stays set, clearing one category does not change what on(option)
   * returns.
   */
  public void set(int option) {
    if (option == OPTS_OFF) {
      this.enabledOptions = new BitSet(bitSetSize);
    } else {
      this.enabledOptions.set(option);
    } 
  }
  
  /**
   * Unsetting OPTS_ALL clears every category as well, not just bit 1; unsetting OPTS_OFF does
   * nothing.
   */
  public void unset(int option) {
    if (option == OPTS_OFF)
      return; 
    if (option == OPTS_ALL) {
      this.enabledOptions = new BitSet(bitSetSize);
    } else {
      this.enabledOptions.clear(option);
    } 
  }
  
  @Override
  public String toString() {
    // Both OPTS_ALL and the all-off case return a localized phrase from PropertyResource.
    // Otherwise one table string is appended for each enabled category, in ascending constant
    // order.
    String debugOptions = getClass().getName() + "";
    if (this.enabledOptions.get(OPTS_ALL)) {
      PropertyResource res = PropertyResource.getGeneralInstance();
      return debugOptions + res.getString(decodedStrings[2]) + "";
    } 
    if (!on()) {
      PropertyResource res = PropertyResource.getGeneralInstance();
      return debugOptions + res.getString(decodedStrings[8]) + "";
    } 
    if (this.enabledOptions.get(OPTS_CAT_APPLICATION))
      debugOptions = debugOptions + decodedStrings[4]; 
    if (this.enabledOptions.get(OPTS_CAT_CONTEXT))
      debugOptions = debugOptions + decodedStrings[10]; 
    if (this.enabledOptions.get(OPTS_CAT_CREDENTIAL))
      debugOptions = debugOptions + decodedStrings[5]; 
    if (this.enabledOptions.get(OPTS_CAT_MARSHAL))
      debugOptions = debugOptions + decodedStrings[3]; 
    if (this.enabledOptions.get(OPTS_CAT_MIC))
      debugOptions = debugOptions + decodedStrings[11]; 
    if (this.enabledOptions.get(OPTS_CAT_PROVIDER))
      debugOptions = debugOptions + decodedStrings[1]; 
    if (this.enabledOptions.get(OPTS_CAT_WRAP))
      debugOptions = debugOptions + decodedStrings[7]; 
    if (this.enabledOptions.get(OPTS_CAT_UNMARSHAL))
      debugOptions = debugOptions + decodedStrings[6]; 
    if (this.enabledOptions.get(OPTS_CAT_QOP))
      debugOptions = debugOptions + decodedStrings[9]; 
    return debugOptions + "";
  }
  
  /**
   * Each token is matched, ignoring case, against table entries. Several aliases can map to one
   * category, bits accumulate across tokens, and unmatched tokens are skipped. Two tokens end
   * parsing at once: one discards all earlier bits and leaves the set empty, and the other sets
   * OPTS_ALL while keeping earlier bits. Tokens after either one are ignored.
   */
  private void parseDebugOptions() {
    StringTokenizer tokenizer;
    if (debugProperty == null) {
      this.enabledOptions.set(OPTS_CAT_APPLICATION);
      return;
    } 
    for (tokenizer = new StringTokenizer(debugProperty, decodedStrings[29]); tokenizer.hasMoreTokens(); ) {
      String word = tokenizer.nextToken();
      if (word.equalsIgnoreCase(decodedStrings[15])) {
        this.enabledOptions = new BitSet(bitSetSize);
        return;
      } 
      if (word.equalsIgnoreCase(decodedStrings[31])) {
        this.enabledOptions.set(OPTS_ALL);
        return;
      } 
      if (word.equalsIgnoreCase(decodedStrings[16]) || word
        .equalsIgnoreCase(decodedStrings[20])) {
        this.enabledOptions.set(OPTS_CAT_APPLICATION);
      } else if (word.equalsIgnoreCase(decodedStrings[26]) || word
        .equalsIgnoreCase(decodedStrings[17])) {
        this.enabledOptions.set(OPTS_CAT_CONTEXT);
      } else if (word.equalsIgnoreCase(decodedStrings[23])) {
        this.enabledOptions.set(OPTS_CAT_WRAP);
      } else if (word.equalsIgnoreCase(decodedStrings[22])) {
        this.enabledOptions.set(OPTS_CAT_MIC);
      } else if (word.equalsIgnoreCase(decodedStrings[34]) || word
        .equalsIgnoreCase(decodedStrings[30])) {
        this.enabledOptions.set(OPTS_CAT_MARSHAL);
      } else if (word.equalsIgnoreCase(decodedStrings[25]) || word
        .equalsIgnoreCase(decodedStrings[32])) {
        this.enabledOptions.set(OPTS_CAT_UNMARSHAL);
      } else if (word.equalsIgnoreCase(decodedStrings[36]) || word
        .equalsIgnoreCase(decodedStrings[18]) || word
        .equalsIgnoreCase(decodedStrings[35]) || word
        .equalsIgnoreCase(decodedStrings[21])) {
        this.enabledOptions.set(OPTS_CAT_PROVIDER);
      } else if (word.equalsIgnoreCase(decodedStrings[27]) || word
        .equalsIgnoreCase(decodedStrings[28]) || word
        .equalsIgnoreCase(decodedStrings[14]) || word
        .equalsIgnoreCase(decodedStrings[19])) {
        this.enabledOptions.set(OPTS_CAT_CREDENTIAL);
      } else if (word.equalsIgnoreCase(decodedStrings[24])) {
        this.enabledOptions.set(OPTS_CAT_QOP);
      } else if (word.equalsIgnoreCase(decodedStrings[33])) {
        // This token prints lastError and ends the process with status 1 from inside the
        // constructor.
        System.out.println(lastError);
        System.out.flush();
        System.exit(1);
      } 
    } 
    // A property made only of unmatched tokens, or with no tokens, still enables
    // OPTS_CAT_APPLICATION. The early returns above skip this, so the resetting token really
    // leaves output off.
    if (this.enabledOptions.isEmpty())
      this.enabledOptions.set(OPTS_CAT_APPLICATION); 
  }
  
  /**
   * indexOf("") is 0, so this keeps the version text after its first character. Any failure, such
   * as an unloadable class, a missing package, a null version or an empty one, leaves the default
   * table string.
   */
  private static String versionOf(String className) {
    String version = decodedStrings[38];
    try {
      Package p = Class.forName(className).getPackage();
      String v = p.getImplementationVersion();
      version = v.substring(v.indexOf("") + 1);
    } catch (Exception exception) {}
    return version;
  }
  
  // First step of unmasking an embedded string: a single-character string gets an extra XOR.
  private static char[] unmask(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
      chars[0] = (char)(chars[0] ^ 0x61); 
    return chars;
  }
  
  // Second step: XOR every character with a five-value rolling key and intern the result.
  private static String decode(char[] chars) {
    for (int k = 0; k < chars.length; k++) {
      int key;
      switch (k % 5) {
        case 0:
          key = 117;
          break;
        case 1:
          key = 19;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 29;
          break;
        default:
          key = 97;
          break;
      } 
      chars[k] = (char)(chars[k] ^ key);
    } 
    return new String(chars).intern();
  }
  
  static {
    decodedStrings = new String[] {
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")) };
    categoryNames = new String[] {
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")) };
    // The result of DebugPropertyAction is fetched under doPrivileged and cast to String; any
    // failure is reported on standard error and leaves the property null.
    try {
      debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
    } catch (Exception e) {
      System.err.println(decode(unmask("")) + e.toString());
      debugProperty = null;
    } 
    lastError = decode(unmask(""));
    // When the property equals one particular table string, ignoring case, a version banner is
    // printed once at class load.
    if (decode(unmask("")).equalsIgnoreCase(debugProperty))
      System.out.println(new StringBuilder().append(decode(unmask(""))).append(versionOf(decode(unmask("")))).toString()); 
  }
}
