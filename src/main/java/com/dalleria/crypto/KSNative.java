/*
 * Exposes native crypto routines from two libraries loaded in the static block, so they are
 * present before any native method runs. getInstance lazily creates one shared object. Two Java
 * helpers sit on top. checkKeyType parses a DER certificate and maps its public-key algorithm and
 * key header to a numeric type code. getPrivateKeyInfo asks native code for key data by OID and
 * trims the result to its real length.
 */
package com.dalleria.crypto;

import app.codec.ByteCodec;
import app.crypto.Asn1Element;
import app.crypto.Certificate;
import app.crypto.EmptyConstants;
import app.certstore.StoreException;

public final class KSNative {
    /**
     * Null until the first getInstance call; after that, every call returns this object.
     */
    static public KSNative instance = null;

    static {
        // Loaded once, when the class is first initialized; if a library is missing,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary( "KeySharpCryptoV1_3" );
        System.loadLibrary("RSKSW_Android_Core");
    }

    public native int CmsSignAll(byte[] signCert, byte[] priKey, int priKeyLen,
                                 byte[] input, int inputLen, byte[] out, int outLen, byte[] attr, int attrLen,
                                 byte[] signTime, int signTimeLen, int hashIndex, boolean hashHex, byte[] pin, int pinLen);

    public native int TDESCBCdecrypt(byte[] ivdata, byte[] pinkey, int pinkeylen,
                                     byte[] decinpt, int decinptlen, byte[] decout, int Maxdecoutlen);

    private native int GetEncryptedPrivateKeyInfoByOid(byte[] keyBuff, byte[] oid, int oidsize, int KeyType);

    public native int getRandom(byte[] buf, int len);

    public native int hash(byte[] out, byte[] in, int len, int alg_type);

    public native int hmac(byte[] mac, byte[] key, int keylen, byte[] msg, int msglen, int alg_type);

    public native int icrpcore( byte[] mkey, byte[] cipher, byte[] buff, byte[] subject, int pri );

    public native int icrpcore2( byte[] mkey, byte[] cipher, byte[] buff, byte[] subject, int pri );

    public native int sym_encrypt(byte[] out, byte[] inp, int inpLen, byte[] key, int keySize,byte[] IV, int alg, int mode, int padding, int pin);

    public native int sym_decrypt(byte[] out, byte[] inp, int inpLen, byte[] key, int keySize,byte[] IV, int alg, int mode, int padding, int pin);

    /**
     * Creates the object on first use and returns the same one afterwards; this method is not
     * synchronized.
     */
    static public KSNative getInstance() {
        if (instance == null) {
            instance = new KSNative();
        }

        return instance;
    }


    // Returns -8141 when the certificate cannot be parsed
    public int checkKeyType( byte[] der ){
        // The default also becomes the result when the certificate parses but no branch below
        // matches.
        int resultType = -8141;
        try {
            Certificate certificate = new Certificate(der);
            // Compares the algorithm bytes with a constant array over its full length. On a match,
            // the ASN.1 tag of the key's first header decides the code: tags 0x100 and 0x101 give
            // 9, and any other tag gives 6.
            if(ByteCodec.compare(certificate.publicKeyAlgorithm, 0, EmptyConstants.emptyArray65, 0, EmptyConstants.emptyArray65.length) == 0){
                Asn1Element keyHeader = ByteCodec.readHeader(certificate.publicKey, 0);
                resultType = keyHeader.tagNumber != 0x101 && keyHeader.tagNumber != 0x100 ? 6 : 9;
            }else if (certificate.subject.equals( "" )){
                resultType = 2;
            } else if( certificate.subject.equals("") ){
                resultType = 20;
            }
        } catch (StoreException e) {
            resultType = -8141;
        }

        return resultType;
    }

    public byte[] getPrivateKeyInfo( byte[] oid, int keyType ) throws StoreException{
        // Fixed 2048-byte buffer for the native call to fill; the returned count says how many
        // leading bytes are valid.
        byte[] keyData = new byte[2048];
        int keyDataSize;

        keyDataSize = GetEncryptedPrivateKeyInfoByOid( keyData, oid, oid.length, keyType );
        // A negative native return is an error code and is carried into the StoreException.
        if( keyDataSize < 0 )
            throw new StoreException( keyDataSize );

        // Copies only the valid prefix, so a native return of 1218 gives a 1218-byte array.
        byte[] result = new byte[keyDataSize];
        System.arraycopy( keyData, 0, result, 0, result.length );
        return result;
    }



}
