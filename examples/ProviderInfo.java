/*
 * Registers the IBMJCECCA provider and prints its name, version string and info. It then prints
 * one sorted line per service, giving type, algorithm and implementing class. Finally it prints 16
 * bytes from its SecureRandomGSK service as hex.
 */
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HexFormat;

import com.ibm.crypto.hdwrCCA.provider.IBMJCECCA;

/** Installs the provider, lists its services and prints random bytes from the device stand-in. */
public class ProviderInfo {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new IBMJCECCA());
        // Security.getProvider matches on the provider's registered name, so this returns null
        // unless the provider registers under the class's simple name. A null here makes the next
        // line throw.
        Provider provider = Security.getProvider(IBMJCECCA.class.getSimpleName());
        System.out.println(provider.getName() + " " + provider.getVersionStr() + ": " + provider.getInfo());
        provider.getServices().stream()
            .map(s -> "  " + s.getType() + " " + s.getAlgorithm() + " -> " + s.getClassName())
            .sorted()
            .forEach(System.out::println);
        byte[] bytes = new byte[16];
        SecureRandom.getInstance("SecureRandomGSK", provider).nextBytes(bytes);
        System.out.println("16 random bytes from SecureRandomGSK: " + HexFormat.of().formatHex(bytes));
    }
}
