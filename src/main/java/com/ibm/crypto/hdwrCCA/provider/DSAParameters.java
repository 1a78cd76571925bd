package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters
   extends AlgorithmParametersSpi
   {
   protected BigInteger prime;
   protected BigInteger subprime;
   protected BigInteger generator;

   // Tracing support and the message table.
   private static       Debug        debug         = null;
   private static       String       debugName     = null;
   private static final String[] messages;

   // Decodes the message table from two encoded parts, each made of
   // length-prefixed chunks, then sets up tracing.
   static
      {
      String[] decoded = new String[ 18 ] ;
      java.util.Arrays.fill( decoded, "" ) ;
      int count = 0 ;
      String encoded = "" ;
      int encodedLength = encoded.length() ;
      char chunkLength = '%' ;
      int position = -1 ;
      int key = 253 ;
      boolean secondPart = false ;

      while ( true )
         {
         position++ ;
         if ( !encoded.isEmpty() )
            {
         String chunk = encoded.substring( position, position + chunkLength ) ;
         char[] chars = chunk.toCharArray() ;
         int index = 0 ;

         do
            {
            int mask ;
            switch ( index % 7 )
               {
               case 0:
                  mask = 141 ;
                  break ;
               case 1:
                  mask = 26 ;
                  break ;
               case 2:
                  mask = 90 ;
                  break ;
               case 3:
                  mask = 251 ;
                  break ;
               case 4:
                  mask = 165 ;
                  break ;
               case 5:
                  mask = 171 ;
                  break ;
               default:
                  mask = 241 ;
                  break ;
               }
            chars[ index ] = (char)( chars[ index ] ^ ( key ^ mask ) ) ;
            index++ ;
            }
         while ( index < chars.length );

         decoded[ count++ ] = new String( chars ).intern() ;
            }
         position += chunkLength ;

         if ( position < encodedLength )
            {
            chunkLength = encoded.charAt( position ) ;
            continue ;
            }

         if ( secondPart )
            break ;

         secondPart = true ;
         encoded = "" ;
         encodedLength = encoded.length() ;
         chunkLength = '\u0014' ;
         position = -1 ;
         key = 200 ;
         }

      messages = decoded ;
      debug = Debug.getInstance( messages[ 4 ] ) ;
      debugName = messages[ 14 ] ;
      }




   /**
    * Default constructor. The actual parameters are
    * supplied in a call to one of the engineInit methods.
    *
    */
   public DSAParameters()
      {
      super() ;
      if (debug != null) {debug.entry(Debug.TYPE_FINE, debugName, messages[17]); debug.exit(Debug.TYPE_FINE, debugName, messages[17]);}
      }




   /**
    * Initialize the DSA algorithm parameters with the specified parameters.
    * (Required by the Java 'AlgorithmParametersSpi' class.)
    *
    * @param    params   The parameters (java.security.spec.DSAParameterSpec object).
    *
    * @exception InvalidParameterSpecException  In the case of an error initializing the DSA parameters.
    */
   @Override
   protected void engineInit(AlgorithmParameterSpec params)
      throws InvalidParameterSpecException
      {
      if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, messages[15], params);

      if (! (params instanceof DSAParameterSpec)) {
         if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugName, messages[15], messages[0]);
         throw new InvalidParameterSpecException(messages[0]);
         }

      this.prime    = ((DSAParameterSpec) params).getP() ;
      this.subprime = ((DSAParameterSpec) params).getQ() ;
      this.generator = ((DSAParameterSpec) params).getG() ;

      if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, messages[15]);
      }




   /**
    * Initialize the DSA algorithm parameters with the specified ASN.1 parameters.
    * (Required by the Java 'AlgorithmParametersSpi' class.)
    *
    * The DSA key parameters embedded in external representation (binary encoding)
    * should be encoded in ASN.1 as follows:
    *
    *      DSAParams ::= SEQUENCE {
    *         p            INTEGER,       -- prime modulus
    *         q            INTEGER,       -- sub-prime modulus
    *         g            INTEGER,       -- generator
    *      }
    *
    * @param    params   A byte array containing the DSA parameter values.
    *
    * @exception IOException  In the case of an error with the data contents.
    */
   @Override
   protected void engineInit(byte[] params)
      throws IOException
      {
      DerValue    dsaParmsDer = new DerValue(params);

      if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, messages[15], params);

      if (dsaParmsDer.getTag() != DerValue.tag_Sequence) {
         if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugName, messages[15], messages[1]);
         throw new IOException(messages[1]);
         }

      dsaParmsDer.getData().reset();
      this.prime    = dsaParmsDer.getData().getInteger();
      this.subprime = dsaParmsDer.getData().getInteger();
      this.generator = dsaParmsDer.getData().getInteger();
      if (dsaParmsDer.getData().available() != 0) {
         if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugName, messages[15], messages[10]+dsaParmsDer.getData().available()+messages[5]);
         throw new IOException(messages[16]+dsaParmsDer.getData().available()+messages[5]);
         }

      if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, messages[15]);
      }




   /**
    * Initialize the DSA algorithm parameters with the specified ASN.1 parameters.
    * (Required by the Java 'AlgorithmParametersSpi' class.)
    *
    * The DSA key parameters embedded in external representation (binary encoding)
    * should be encoded in ASN.1 as follows:
    *
    * DSAParams ::= SEQUENCE {
    *    p            INTEGER,       -- prime modulus
    *    q            INTEGER,       -- sub-prime modulus
    *    g            INTEGER,       -- generator
    * }
    *
    * @param  params       A byte array containing the DSA parameter values.
    * @param  decodeMethod The name of the decoding algorithm.
    *
    * @exception IOException  In the case of an error with the data contents.
    */
   @Override
   protected void engineInit(byte[] params, String decodeMethod)
      throws IOException
      {
      if (debug != null) {
         Object[] m = {params,decodeMethod}; debug.entry(Debug.TYPE_FINE, debugName, messages[15], m);
         }

      engineInit(params);
      if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, messages[15]);
      }




   /**
    * Get a specification of the DSA parameter values.
    * (Required by the Java 'AlgorithmParametersSpi' class.)
    *
    * @param   parameterSpecification
    *          The requested parameter specification class.
    *
    * @returns A 'java.security.spec.AlgorithmParameterSpec' (more specifically, a
    *          'java.security.spec.DSAParameterSpec') object containing the DSA parameters.
    *
    * @exception  InvalidParameterSpecException  In the case of an error with the requested parameter specification.
    */
   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class parameterSpecification)
      throws InvalidParameterSpecException
      {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugName, messages[6], parameterSpecification);
         }

      // Only the DSA parameter specification is supported.

      try {

      if (!Class.forName(messages[2]).isAssignableFrom(parameterSpecification)) {
         if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugName, messages[6], messages[0]);
         throw new InvalidParameterSpecException(messages[7]);
         }

      DSAParameterSpec ParmSpec = new DSAParameterSpec(
                      this.prime,
                      this.subprime,
                      this.generator ) ;
      if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, messages[6], ParmSpec);
      return ParmSpec;

      } catch (ClassNotFoundException e) {
         if (debug != null) debug.exception(Debug.TYPE_PUBLIC, debugName, messages[6], e);
         throw new InvalidParameterSpecException(messages[11]+e.getMessage());
         }
      }




   /**
    * Return the encoded DSA parameter values in a byte array. The encoding format
    * is ASN.1.
    * (Required by the Java 'AlgorithmParametersSpi' class.)
    *
    * The data is returned in the following form:
    *
    * DSAParams ::= SEQUENCE {
    *    p            INTEGER,       -- prime modulus
    *    q            INTEGER,       -- sub-prime modulus
    *    g            INTEGER,       -- generator
    * }
    *
    * @returns A binary encoding of the DSA parameters.
    *
    * @exception IOException  In the case of an output error (from the java.io package).
    */
   @Override
   protected byte[] engineGetEncoded()
      throws IOException
      {
      DerOutputStream  Encoding = new DerOutputStream() ;
      DerOutputStream  Sequence = new DerOutputStream() ;
      byte[]    EncodedDSAparms ;

      if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, messages[13]);

      Sequence.putInteger( prime );
      Sequence.putInteger( subprime );
      Sequence.putInteger( generator );

      Encoding.write(DerValue.tag_SequenceOf,Sequence) ;
      EncodedDSAparms = Encoding.toByteArray() ;

      if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, messages[13], EncodedDSAparms);
      return EncodedDSAparms;
      }




   /**
    * Returns the encoded DSA parameter values in a byte array. The encoding format
    * is as specified by the parameter 'encodingMethod'.
    *
    * @param encodingMethod  The name of the encoding method to use.
    *
    * @exception IOException  In the case of an output error (from the java.io package).
    */
   @Override
   protected byte[] engineGetEncoded(String encodingMethod)
      throws IOException
      {
      byte[]   EncodedDSAparms ;

      if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, messages[13], encodingMethod);

      EncodedDSAparms =  engineGetEncoded();

      if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, messages[13], EncodedDSAparms);
      return EncodedDSAparms;
      }




   /**
    * Return a formatted string describing the DSA parameters.
    *
    * @return formatted contents of the DSA algorithm parameters in string form
    */
   @Override
   protected String engineToString()
      {
      if (debug != null) debug.entry(Debug.TYPE_FINE, debugName, messages[9]);

      StringBuilder  sbBuffer = new StringBuilder() ;

      sbBuffer.append( messages[12]
                          + prime.toString()
                          + messages[8]
                          + subprime.toString()
                          + messages[3]
                          + generator.toString()
                          + "\n"
                     ) ;

      if (debug != null) debug.exit(Debug.TYPE_FINE, debugName, messages[9], sbBuffer.toString());
      return sbBuffer.toString();
      }



}
