/*
 * Reports this tool's fixed build identity and probes, once at class load, whether the ORB
 * runtime's version class is on the classpath. The static initializer fills the shared runtime
 * fields before any accessor runs, and the accessors only read them. Compatibility is decided by
 * comparing the runtime's major version with the tool's built-in one.
 */
package com.ibm.tools.rmic.iiop;

public class Version {

    public final static String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    public final static String BUILD = getBuildId();
    /**
     * BUILD is declared above FULL, so it is already set when FULL is built and is not null.
     */
    public final static String FULL =  PROJECT_NAME + " build " + BUILD;

    // Tools needs to check the run-time compatability
    private static String runtimeBuildLevel;
    private static short runtimeVersionMajor = 0;
    private static short inlineVersionMajor = (short)0x1800;

    static
    {
        try
        {
            Class.forName("com.ibm.rmi.util.Version");
            try{
                   // A runtime lacking this method still counts as loadable, because the level
                   // becomes "unknown" rather than null.
                   runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
               } catch(java.lang.NoSuchMethodError exc) {
                   //Method to get build level doesn't exist in this version of the runtime
                   runtimeBuildLevel = "unknown";
               }

            try {
                   // If this method is missing the value stays 0, which differs from the built-in
                   // major, so the runtime reads as incompatible.
                   runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
               } catch(java.lang.NoSuchMethodError exc) {
                   // runtime has no major version; it stays 0
               }
        }
        catch (ClassNotFoundException e)
        {
            // the ORB run-time is not available
            runtimeBuildLevel = null;
        }
    }

    private static String getBuildId() {
        return "orb80-20161012.00";
    }

    public static String asString(){
        return FULL;
    }
    public static String getBuildLevel() {
        return BUILD;
    }

    public static String getRuntimeBuildLevel()
    {
        return runtimeBuildLevel;
    }

    public static boolean runtimeIsLoadable()
    {
        // The level is null only when the version class could not be found.
        return runtimeBuildLevel != null;
    }

    public static boolean runtimeAndToolsAreCompatible()
    {
        // Requires an exact match, with no range of accepted versions.
        return (runtimeVersionMajor == inlineVersionMajor);
    }

    public static short getVersionMajor()
    {
        return inlineVersionMajor;
    }

    public static short getRuntimeVersionMajor()
    {
        return runtimeVersionMajor;
    }
    public static void main(String[] argv) {

        System.out.println(FULL);

    }
}
