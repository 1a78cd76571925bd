/*
 * Builds Java key objects from encoded bytes and a named algorithm, using class-level strings that
 * the static initializer unmasks from packed tables. The public and private decoders first look up
 * a KeyFactory from a provider chosen by whether one named provider is registered. If that
 * provider lacks the algorithm, they fall back to the default provider search. Spec failures are
 * turned into InvalidKeyException, and debug entry, exit and exception tracing is wrapped around
 * each call. The secret-key builder wraps the bytes directly, with no provider lookup.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {

     private static final String[] lookupStrings;
     private static Debug debug;
     private static String className;

     static {
            // Two packed tables of XOR-masked strings; every segment after the first
            // is preceded by a character holding its length.
            char[] data;
            String lookupData1 = "";
            int len1 = lookupData1.length();
            int segmentLength = 19;
            int seed = 158;
            int i1 = -1;
            boolean secondTable = false;
            String[] masterArray = new String[9];
            // Pre-filling with empty strings keeps slots that no segment reaches non-null for the
            // later lookups and concatenations.
            java.util.Arrays.fill(masterArray, "");
            int idx1 = 0;
            String tempStr;
            while(true){
                i1++;
                // An empty current table stops the loop at once, before any substring is taken.
                if (lookupData1.isEmpty()) break;
                data = lookupData1.substring(i1, i1 + segmentLength).toCharArray();
                int i2 = 0;
                do {
                      int mask;
                      // The mask cycles with the character's position modulo 7 and is combined
                      // with the table's seed, so the same character value unmasks differently at
                      // different positions.
                      switch (i2 % 7) {
                          case 0:
                              mask = 60;
                              break;
                          case 1:
                              mask = 181;
                              break;
                          case 2:
                              mask = 70;
                              break;
                          case 3:
                              mask = 116;
                              break;
                          case 4:
                              mask = 89;
                              break;
                          case 5:
                              mask = 143;
                              break;
                          default:
                              mask = 171;
                              break;
                      }
                      data[i2] = (char) (data[i2] ^ (seed ^ mask));
                      i2++;
                } while (i2 < data.length);
                tempStr = new String(data);
                // Interning makes equal decoded strings share one instance.
                tempStr = tempStr.intern();
                masterArray[idx1++] = tempStr;

                // Example for the first table: i1 = 0 plus 19 gives 19, the index of the next
                // segment's length character; if 19 is still inside the table, that character
                // becomes the new segmentLength and the loop's increment steps past it.
                i1 += segmentLength;
                if(i1 < len1){
                      segmentLength = lookupData1.charAt(i1);
                      continue;
                }
                // Reaching the table's end for the second time ends decoding; after the first
                // table, control falls through to load the second.
                if(secondTable)
                    break;

                // idx1 is not reset, so the second table's strings are stored after the first
                // table's in the same array.
                secondTable = true;
                lookupData1 = "";
                len1 = lookupData1.length();
                segmentLength = 18;
                seed = 2;
                i1 = -1;
            }

            // Every later lookup indexes this array, so it must hold at least nine entries;
            // indices 0, 3 and 7 serve as method names in the debug trace calls.
            lookupStrings = masterArray;
            // All tracing below runs only when this returns non-null.
            debug = Debug.getInstance(lookupStrings[1]);
            className = lookupStrings[4];
     }

     /**
      * Decodes an X.509 public key encoding; returns null if a named provider cannot be found,
      * rather than throwing.
      */
     static final PublicKey decodePublicKey(byte[] encoded, String algorithm) throws InvalidKeyException,
                                          NoSuchAlgorithmException{
                    PublicKey key = null;
                    try{
                         if (debug != null)
                           debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[7],
                                       encoded, algorithm);

                          try{
                          // The provider named by entry 2 is preferred when it is registered;
                          // otherwise entry 6 names the provider, and an unregistered name there
                          // surfaces as NoSuchProviderException.
                          if(Security.getProvider(lookupStrings[2]) == null)
                                         key = KeyFactory.getInstance(algorithm, lookupStrings[6]).generatePublic(
                                               new X509EncodedKeySpec(encoded));
                          else
                                     key = KeyFactory.getInstance(algorithm, lookupStrings[2]).generatePublic(
                           	 	                                      new X509EncodedKeySpec(encoded));
                          }catch(NoSuchAlgorithmException e){
                                 if(debug != null)
	           	                              debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[7], e);
		                    // The retry without a provider name lets any registered provider that
		                    // supports the algorithm decode the key.
		                    try{

	           	                  key = KeyFactory.getInstance(algorithm).generatePublic(
		                                                                new X509EncodedKeySpec(encoded));
	           	            }catch(NoSuchAlgorithmException ee)
	           	            {
	           	            	if(debug != null)
	           	            	    debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[7], ee);
	           	            	// The message is entry 8, then the algorithm name, then entry 5;
	           	            	// the original cause is not attached.
	           	            	throw new NoSuchAlgorithmException(lookupStrings[8] + algorithm +
	           	            	                                   lookupStrings[5]);
		       }catch(InvalidKeySpecException ie)
		       {
		       	             if(debug != null)
		       	                   debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[7], ie);
		       	             // A bad encoding found during the fallback lookup becomes
		       	             // InvalidKeyException with the spec exception as cause.
		       	             throw new InvalidKeyException(ie.getMessage(), ie);
		       }

	    }
	    }catch(InvalidKeySpecException e)
	             {
	       	               if(debug != null)
	       	                   debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[7], e);
		       	             // This catch handles a bad encoding from the first, provider-specific
		       	             // attempt, which the inner try does not catch.
		       	             throw new InvalidKeyException(e.getMessage(), e);
		 }catch(NoSuchProviderException e)
		 {
		       	             // A missing provider is only traced, so key is still null at the
		       	             // return below.
		       	             if(debug != null)
		       	                  debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[7], e);
		 }
		               if(debug != null)
		               	              debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[7], key);
		                 return key;
    }


   /**
    * Mirrors decodePublicKey for PKCS#8 encodings, with the same provider preference, fallback,
    * exception mapping and null result when a provider is missing.
    */
   static final PrivateKey decodePrivateKey(byte[] encoded, String algorithm) throws InvalidKeyException,
    	                                NoSuchAlgorithmException{
    	              PrivateKey key = null;

    	           try{
		                  if (debug != null)
		                	        debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[0],
		                                   encoded, algorithm);

		              try{
		              // The same registration check picks between the providers named by entries 2
		              // and 6.
		              if(Security.getProvider(lookupStrings[2]) == null)
		                     key = KeyFactory.getInstance(algorithm, lookupStrings[6]).generatePrivate(
		                                                                           new PKCS8EncodedKeySpec(encoded));
		              else
    	         		                    key = KeyFactory.getInstance(algorithm, lookupStrings[2]).generatePrivate(
                        		                                               new PKCS8EncodedKeySpec(encoded));
		                   }catch(NoSuchAlgorithmException e)
		                   {
		                            if(debug != null)
	           	            	                  debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[0], e);
	                         		try{

	           	            	                // Fallback to the default provider search after the
	           	            	                // chosen provider lacks the algorithm.
	           	            	                key = KeyFactory.getInstance(algorithm).generatePrivate(
		                                                                        new PKCS8EncodedKeySpec(encoded));
	           	                 }catch(NoSuchAlgorithmException ee)
	           	                    {
	           	            	                  if(debug != null)
	           	            	                  debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[0], ee);
	           	            	                  throw new NoSuchAlgorithmException(lookupStrings[8] + algorithm + lookupStrings[5]);
		                   }catch(InvalidKeySpecException ie)
		                       {
		       	                                if(debug != null)
		       	                      	              debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[0], ie);
		       	             throw new InvalidKeyException(ie.getMessage(), ie);
		                     }

	    }
	    }catch(InvalidKeySpecException e)
		                      {
		     	                        if(debug != null)
		     	                 	                  debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[0], e);
		       	             throw new InvalidKeyException(e.getMessage(), e);
		                      }
		                     catch(NoSuchProviderException e)
		                     {
		       	                                 // As in the public decoder, this path traces and
		       	                                 // then returns null.
		       	                                 if(debug != null)
		       	                     	                   debug.exception(Debug.TYPE_PUBLIC, className, lookupStrings[0], e);
		                     }
		                if(debug != null)
		                             debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[0], key);
		                return key;
    }

                /**
                 * Wraps the raw bytes as a SecretKeySpec under the given algorithm name; no
                 * provider is consulted and no exception is declared.
                 */
                static final SecretKey createSecretKey(byte[] encoded, String algorithm){
	             if(debug != null)
	                   debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[3],
	                                                                encoded, algorithm);
           	    // SecretKeySpec throws IllegalArgumentException for null or empty key bytes or a
           	    // null algorithm, and that exception escapes this method.
           	    SecretKeySpec secretKey = new SecretKeySpec(encoded,algorithm);
     	           if(debug != null)
     	      	         debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[3], secretKey);
     	             return secretKey;
    }
}
