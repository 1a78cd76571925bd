/*
 * Keeps one process-wide set of Kerberos debug categories in a BitSet and lets each instance print
 * messages, hex dumps and exceptions when their category is on. The set is filled once at class
 * load: a configuration value is fetched through a privileged action, split into keywords by
 * parseConfig, and summarized by buildDescription into the text toString returns. Each printed
 * line joins the category's prefix, the instance prefix, the thread name (left out when the prefix
 * already holds it) and the payload. If printing fails, the out and exception methods clear every
 * category and rebuild the description, so logging switches itself off.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * Category numbers are both BitSet indices and indexes into prefixes; 0 is unused. ALL turns
     * on every category in on(category), while OFF is a command that clears flags in set, not a
     * category that prints.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * LAST is the upper bound for isValidFlag, so a new category needs LAST, FLAG_COUNT and the
     * prefixes table raised together.
     */
    public static final int LAST = 13;
    private static final int FLAG_COUNT = 14;
    /**
     * Static, so set or unset on any instance changes output for every instance; several paths
     * replace the BitSet outright instead of clearing it.
     */
    private static BitSet flags;
    /**
     * Result of ConfigPropertyAction at class load; null makes parseConfig set only the OFF bit,
     * which on() ignores.
     */
    private static String configValue;
    private static String helpText;
    /**
     * Rebuilt only at class load and after a printing failure; set and unset do not rebuild it, so
     * toString shows the state at the last rebuild.
     */
    private static String description;
    private static final String[] prefixes;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private String prefix;
    /**
     * Message fragments and configuration keywords, looked up by fixed index throughout the class.
     */
    private static final String[] strings;

    public Krb5Debug() {
        this(null);
    }

    /**
     * Stores an empty string for null so later concatenation and indexOf calls get a non-null
     * prefix.
     */
    public Krb5Debug(String prefix) {
        if (prefix != null) {
            this.prefix = prefix;
        } else {
            this.prefix = "";
        }
    }

    /**
     * Example: with prefix "[ctx main]" on thread "main", indexOf finds "main", so the line is the
     * category prefix, "[ctx main]", two spaces and the message; with an empty prefix the thread
     * name is added.
     */
    public void out(int category, java.lang.String message) {
        String threadName = Thread.currentThread().getName();
        // ALL and OFF are switches, not message sources, so text logged under them is dropped.
        if ((category == ALL) || (category == OFF)) {
            return;
        }
        try {
            if (!on(category)) {
                return;
            }
            String out;
            if (this.prefix == null) {
                out = prefixes[category] + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + message;
            }
            else {
                out = prefixes[category] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + message;
            }
            // Flushing after each line keeps output in order with other writes to the same stream.
            System.out.println(out);
            System.out.flush();
        }
        catch (Exception e) {
            // Any exception, such as IndexOutOfBoundsException from a category above 13 reaching
            // prefixes while ALL is set, prints a notice and turns all logging off.
            System.out.println(strings[21] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            buildDescription();
        }
    }

    /**
     * A null dump prints a fixed message from the strings table; otherwise HexDumpEncoder turns
     * the bytes into multi-line hex text placed after the prefix and thread name.
     */
    public void out(int category, byte[] dump) {
        String threadName = Thread.currentThread().getName();
        if ((category == ALL) || (category == OFF)) {
            return;
        }
        try {
            if (!on(category)) {
                return;
            }
            String out;
            if (dump == null) {
                if (this.prefix == null) {
                    out = prefixes[category] + strings[23];
                }
                else {
                    out = prefixes[category] + this.prefix + strings[22];
                }
            }
            else {
                String hexDump = this.hexEncoder.encodeBuffer(dump);
                if (this.prefix == null) {
                    out = prefixes[category] + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump;
                }
                else {
                    out = prefixes[category] + this.prefix + " " + (this.prefix.indexOf(threadName) >= 0 ? "" : threadName) + " " + hexDump;
                }
            }
            System.out.println(out);
            System.out.flush();
        }
        catch (Throwable e) {
            // Unlike the text variant, this catches any Throwable and resets the flags without
            // printing a notice.
            flags = new BitSet(FLAG_COUNT);
            buildDescription();
        }
    }

    /**
     * Prints the label and then the bytes under the same category, so both lines appear or neither
     * does.
     */
    void logBytes(int category, byte[] fragment, java.lang.String label) {
        out(category, label);
        out(category, fragment);
    }

    public static boolean on() {
        // Checks all twelve bits except OFF and bit 0, so a set holding only OFF, as parseConfig
        // leaves it for a null configuration, reads as off.
        return (flags.get(ALL)) || (flags.get(KDC)) || (flags.get(CCACHE)) || (flags.get(CONFIG)) || (flags.get(EXCEPTION)) || (flags.get(CRYPTO)) || (flags.get(AS)) || (flags.get(TGS)) || (flags.get(KTAB)) || (flags.get(RCACHE)) || (flags.get(UTIL)) || (flags.get(TOOL));
    }

    /**
     * BitSet.get throws for a negative category and returns false above 13, so such values print
     * only when ALL is set.
     */
    public static boolean on(int category) {
        return (flags.get(category)) || (flags.get(ALL));
    }

    public synchronized void set(int category) {
        // OFF swaps in a new empty BitSet; values 1 to 13 set one bit, and anything else is
        // ignored.
        if (category == OFF) {
            flags = new BitSet(FLAG_COUNT);
        }
        else if (isValidFlag(category)) {
            flags.set(category);
        }
    }

    private boolean isValidFlag(int flag) {
        // Accepts 1 to 13 inclusive, OFF among them, so set and unset handle OFF before calling
        // this.
        return (flag >= ALL) && (flag <= LAST);
    }

    public void unset(int category) {
        if (category == OFF) {
            return;
        }
        // Clearing ALL empties the whole set: after set(KDC), set(ALL), unset(ALL), nothing is on,
        // KDC included.
        if (category == ALL) {
            flags = new BitSet(FLAG_COUNT);
        }
        else if (isValidFlag(category)) {
            flags.clear(category);
        }
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * The ALL case and the nothing-on case each use one fixed suffix; otherwise one fragment per
     * set category is appended in a fixed order (KDC, CONFIG, EXCEPTION, CCACHE, ...), not numeric
     * order.
     */
    private static synchronized void buildDescription() {
        String  head= strings[31];
        if (flags.get(ALL)) {
            description = head + strings[32];
        }
        else {
            if (!on()) {
                description = head + strings[26];
                return;
            }

            StringBuffer sb = new StringBuffer(head);
            if (flags.get(KDC)) sb.append(strings[33]);
            if (flags.get(CONFIG)) sb.append(strings[38]);
            if (flags.get(EXCEPTION)) sb.append(strings[29]);
            if (flags.get(CCACHE)) sb.append(strings[30]);
            if (flags.get(AS)) sb.append(strings[28]);
            if (flags.get(TGS)) sb.append(strings[34]);
            if (flags.get(CRYPTO)) sb.append(strings[27]);
            if (flags.get(KTAB)) sb.append(strings[35]);
            if (flags.get(RCACHE)) sb.append(strings[37]);
            if (flags.get(UTIL)) sb.append(strings[36]);
            if (flags.get(TOOL)) sb.append(strings[25]);

            // on() was true above and ALL was false, so at least one of the eleven checks appended
            // a fragment and the buffer is not empty.
            int len = sb.length();

            // A trailing space after the last fragment is replaced by ']' to close the list.
            if (sb.charAt(len - 1) == ' ') sb.setCharAt(len - 1, ']');
            else sb.append("");

            description = sb.toString();
        }
    }

    /**
     * EXCEPTION prints even when no flag is set; only the exception's toString is written, with no
     * prefix or stack trace.
     */
    public void out(int category, Exception exception) {
        try {
            if (exception == null) {
                return;
            }
            if ((category == EXCEPTION) || (on(category))) {
                System.out.println(exception.toString());
                System.out.flush();
            }
        }
        catch (Exception e) {
            System.out.println(strings[24] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            buildDescription();
        }
    }

    public void exception(int category, Exception exception) {
        try {
            if (exception == null) {
                return;
            }
            // Same gate as out(int, Exception): EXCEPTION prints without checking flags.
            if ((category == EXCEPTION) || (on(category))) {
                String out;
                if (this.prefix != null) {
                    out = prefixes[category] + this.prefix;
                } else {
                    out = prefixes[category];
                }
                System.out.println(out);
                // printStackTrace writes to System.err while the prefix line above goes to
                // System.out, so the two can interleave apart; flush covers only System.out.
                exception.printStackTrace();
                System.out.flush();
            }
        }
        catch (Exception e) {
            System.out.println(strings[20] + e.toString());
            flags = new BitSet(FLAG_COUNT);
            buildDescription();
        }
    }

    /**
     * Needs flags already created, since it sets bits on it.
     */
    private static void parseConfig() {
        if (configValue == null) {
            flags.set(OFF);
            return;
        }

        StringTokenizer st = null;
        // Delimiters come from the strings table; StringTokenizer skips runs of them, so keywords
        // may be separated by one or more.
        st = new StringTokenizer(configValue, strings[17]);

        String debugSetting = "";
        while (st.hasMoreTokens()) {
            debugSetting = st.nextToken();
            if (debugSetting.equalsIgnoreCase(strings[11])) {
                // This keyword drops everything set by earlier tokens and ends parsing; the
                // empty-set check at the end then applies.
                flags = new BitSet(FLAG_COUNT);
                break;
            }
            if (debugSetting.equalsIgnoreCase(strings[3])) {
                // Sets ALL and stops, so later tokens are ignored while bits set by earlier tokens
                // stay.
                flags.set(ALL);
                break;
            }
            if (debugSetting.equalsIgnoreCase(strings[18])) {
                flags.set(KDC);
            }
            else if (debugSetting.equalsIgnoreCase(strings[0])) {
                flags.set(CCACHE);
            }
            else if (debugSetting.equalsIgnoreCase(strings[16])) {
                flags.set(AS);
            }
            else if (debugSetting.equalsIgnoreCase(strings[5])) {
                flags.set(TGS);
            }
            else if (debugSetting.equalsIgnoreCase(strings[15])) {
                flags.set(CRYPTO);
            }
            else if (debugSetting.equalsIgnoreCase(strings[10])) {
                flags.set(CONFIG);
            }
            else if (debugSetting.equalsIgnoreCase(strings[8])) {
                // Two different keywords map to CONFIG here, as with EXCEPTION and TOOL below.
                flags.set(CONFIG);
            }
            else if (debugSetting.equalsIgnoreCase(strings[7])) {
                flags.set(KTAB);
            }
            else if (debugSetting.equalsIgnoreCase(strings[14])) {
                flags.set(EXCEPTION);
            }
            else if (debugSetting.equalsIgnoreCase(strings[13])) {
                flags.set(EXCEPTION);
            }
            else if (debugSetting.equalsIgnoreCase(strings[4])) {
                flags.set(RCACHE);
            }
            else if (debugSetting.equalsIgnoreCase(strings[12])) {
                flags.set(UTIL);
            }
            else if (debugSetting.equalsIgnoreCase(strings[19])) {
                flags.set(TOOL);
            }
            else if (debugSetting.equalsIgnoreCase(strings[1])) {
                flags.set(TOOL);
            }
            else if ((debugSetting.equalsIgnoreCase(strings[6])) || (debugSetting.equalsIgnoreCase(strings[2])) || (debugSetting.equalsIgnoreCase("")) || (debugSetting.equalsIgnoreCase(strings[9]))) {
                System.out.println(helpText);
                System.out.flush();
                // Help keywords print the usage text and end the JVM with status 0 during class
                // initialization.
                System.exit(0);
            }
        }

        if (flags.isEmpty()) {
            // Whenever no bit is set after the loop, for example when no token matched, KDC
            // becomes the only category on.
            flags.set(KDC);
        }
    }

    // Strings are kept masked in the class file and unmasked once when the class loads.
    private static char[] toMaskedChars(String s) {
        // Only a one-character string has its character XORed with 0xb before unmask; longer
        // strings go through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    private static String unmask(char[] chars) {
        // Works in place on the array, XORing each char with one of five keys chosen by position
        // modulo 5: index 7 gives 7 % 5 = 2, key 43.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * The order is required: strings and prefixes must exist before parseConfig and
     * buildDescription read them, and flags must exist before parseConfig sets bits.
     */
    static
    {
        String[] table = new String[39];
        table[0] = unmask(toMaskedChars(""));
        table[1] = unmask(toMaskedChars(""));
        table[2] = unmask(toMaskedChars(""));
        table[3] = unmask(toMaskedChars(""));
        table[4] = unmask(toMaskedChars(""));
        table[5] = unmask(toMaskedChars(""));
        table[6] = unmask(toMaskedChars(""));
        table[7] = unmask(toMaskedChars(""));
        table[8] = unmask(toMaskedChars(""));
        table[9] = unmask(toMaskedChars(""));
        table[10] = unmask(toMaskedChars(""));
        table[11] = unmask(toMaskedChars(""));
        table[12] = unmask(toMaskedChars(""));
        table[13] = unmask(toMaskedChars(""));
        table[14] = unmask(toMaskedChars(""));
        table[15] = unmask(toMaskedChars(""));
        table[16] = unmask(toMaskedChars(""));
        table[17] = unmask(toMaskedChars(""));
        table[18] = unmask(toMaskedChars(""));
        table[19] = unmask(toMaskedChars(""));
        table[20] = unmask(toMaskedChars(""));
        table[21] = unmask(toMaskedChars(""));
        table[22] = unmask(toMaskedChars(""));
        table[23] = unmask(toMaskedChars(""));
        table[24] = unmask(toMaskedChars(""));
        table[25] = unmask(toMaskedChars(""));
        table[26] = unmask(toMaskedChars(""));
        table[27] = unmask(toMaskedChars(""));
        table[28] = unmask(toMaskedChars(""));
        table[29] = unmask(toMaskedChars(""));
        table[30] = unmask(toMaskedChars(""));
        table[31] = unmask(toMaskedChars(""));
        table[32] = unmask(toMaskedChars(""));
        table[33] = unmask(toMaskedChars(""));
        table[34] = unmask(toMaskedChars(""));
        table[35] = unmask(toMaskedChars(""));
        table[36] = unmask(toMaskedChars(""));
        table[37] = unmask(toMaskedChars(""));
        table[38] = unmask(toMaskedChars(""));
        strings = table;
        // Same size as FLAG_COUNT, covering indices 0 to 13.
        flags = new BitSet(14);

        table = new String[14];
        table[0] = unmask(toMaskedChars(""));
        table[1] = unmask(toMaskedChars(""));
        table[2] = unmask(toMaskedChars(""));
        table[3] = unmask(toMaskedChars(""));
        table[4] = unmask(toMaskedChars(""));
        table[5] = unmask(toMaskedChars(""));
        table[6] = unmask(toMaskedChars(""));
        table[7] = unmask(toMaskedChars(""));
        table[8] = unmask(toMaskedChars(""));
        table[9] = unmask(toMaskedChars(""));
        table[10] = unmask(toMaskedChars(""));
        table[11] = unmask(toMaskedChars(""));
        table[12] = unmask(toMaskedChars(""));
        table[13] = unmask(toMaskedChars(""));
        prefixes = table;
        String usage = unmask(toMaskedChars(""));
        try
        {
            helpText = usage;
            // The action runs with this class's own permissions; a non-String result fails the
            // cast and lands in the catch below.
            configValue = (String)AccessController.doPrivileged(new ConfigPropertyAction());
            parseConfig();
            buildDescription();
        }
        catch (Exception E)
        {
            System.err.println(unmask(toMaskedChars("")) + E.toString());
            // On any failure here, bit 9 (KDC) is turned on and the configuration value is
            // dropped; description may stay null if buildDescription had not run.
            flags.set(9);
            configValue = null;
        }
    }
}
