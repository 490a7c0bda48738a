/*
 * Encrypts and decrypts strings with an AES-GCM key held in the Android keystore under one fixed
 * alias, and exchanges ciphertext as single-line Base64 text. The constructor loads the keystore
 * and creates the key if it is missing. Both encrypt and decrypt then fetch that key by alias, so
 * they depend on the constructor having run. Callers must pass the same additional-data bytes,
 * typically from buildIv, to encrypt and to decrypt, or decryption yields null.
 */
package crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class KeystoreCipher
{
    public KeyStore keyStore;
    /**
     * NO_PADDING together with NO_WRAP gives one line with no trailing '=' characters, and decrypt
     * must decode with these same flags.
     */
    public final int base64Flags;

    public KeystoreCipher(Context context)
    {
        base64Flags = Base64.NO_PADDING | Base64.NO_WRAP;
        // Errors from loading the keystore or creating the key are caught and not rethrown, so the
        // object is still constructed.
        try
        {
            final String keyAlias = "ZA_AP_fragment";
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore instance must be loaded, with a null parameter, before any
            // alias or key lookup.
            keyStore.load(null);
            // The key is generated only when the alias is absent, so ciphertexts from earlier runs
            // stay decryptable.
            if( !keyStore.containsAlias(keyAlias) )
            {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // Turning off randomized encryption lets encrypt supply its own nonce through
                // GCMParameterSpec; otherwise the keystore rejects caller-chosen IVs.
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                                                                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                                         .setBlockModes( KeyProperties.BLOCK_MODE_GCM )
                                                         .setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_NONE )
                                                         .setRandomizedEncryptionRequired( false )
                                                         .build());
                keyGenerator.generateKey();
            }
        }
        catch( IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException | NoSuchProviderException | InvalidAlgorithmParameterException e )
        {
        }
    }

    // Builds 12 bytes from the reversed, upper-cased characters of the key. They bind the text to the
    // key as GCM's additional data; each text gets its own random nonce, stored in front of it.
    public static byte[] buildIv( String key )
    {
        int size = 12;
        byte[] iv = new byte[size];
        // Example: "a/b.c" becomes "ABC", so l is 3 and the loop reads indices 2,1,0 repeatedly,
        // filling all 12 bytes with C,B,A,C,B,A and so on; the byte cast keeps only each char's
        // low 8 bits.
        key = key.replace( "/", "" ).replace( ".", "" ).toUpperCase();
        // With an empty key, i % l would divide by zero, so a fixed string is used instead.
        if( key.isEmpty() ) key = "ZAza";
        int l = key.length();
        final int len = l;
        for( int i = 0; i < size; ++i )
            iv[i] = (byte)key.charAt( len - (i % l) - 1);
        return iv;
    }

    public final String decrypt(String text, byte[] iv )
    {
        if( text != null )
        {
            try
            {
                // The decoded layout is 12 nonce bytes followed by ciphertext and a 16-byte tag,
                // as encrypt writes it.
                byte[] crypted = Base64.decode(text, base64Flags);
                final String alias = "ZA_AP_fragment";
                Cipher cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/" +
                                KeyProperties.BLOCK_MODE_GCM + "/" +
                                KeyProperties.ENCRYPTION_PADDING_NONE );
                cipher.init(Cipher.DECRYPT_MODE, (SecretKey)keyStore.getKey(alias, null), new GCMParameterSpec(128, crypted, 0, 12) );
                // The additional data must be supplied before doFinal; if it differs from what was
                // used to encrypt, the tag check throws BadPaddingException, which is caught, and
                // null is returned.
                cipher.updateAAD(iv);
                return new String(cipher.doFinal(crypted, 12, crypted.length - 12), "UTF-8");
            }
            catch( NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | UnrecoverableKeyException | KeyStoreException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException | UnsupportedEncodingException e)
            {
            }
        }
        // Null covers both a null input and every caught failure, such as a wrong key or altered
        // data.
        return null;
    }

    public final String encrypt(String text, byte[] iv )
    {
        if( text != null )
        {
            try
            {
                final String alias = "ZA_AP_fragment";
                byte[] raw = text.getBytes("UTF-8");
                SecretKey secretKey = (SecretKey)keyStore.getKey(alias, null);
                Cipher cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/" +
                                KeyProperties.BLOCK_MODE_GCM + "/" +
                                KeyProperties.ENCRYPTION_PADDING_NONE);
                // A fresh random 12-byte nonce is made on each call and stored in front of the
                // output, so decrypt can read it back.
                byte[] encrypted = new byte[12];
                new SecureRandom().nextBytes(encrypted);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, encrypted));
                cipher.updateAAD(iv);
                // getOutputSize adds the 16-byte tag: "hi" is 2 bytes, so the buffer holds 12 + 18
                // = 30 bytes, which encode to 40 Base64 characters without padding.
                encrypted = ByteBuffer.allocate(12 + cipher.getOutputSize(raw.length)).put(encrypted).put(cipher.doFinal(raw)).array();
                return Base64.encodeToString(encrypted, base64Flags);
            }
            catch( KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e)
            {
            }
        }
        return null;
    }
}
