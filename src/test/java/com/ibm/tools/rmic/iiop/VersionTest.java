/*
 * Captures System.out while Version.main runs and checks that it prints PROJECT_NAME and the fixed
 * build string. The finally block restores the old stream even if main throws, so later tests
 * print normally.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {
    @Test
    void mainPrintsTheBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(Version.PROJECT_NAME + " build orb80-20161012.00", captured.toString().trim());
    }
}
