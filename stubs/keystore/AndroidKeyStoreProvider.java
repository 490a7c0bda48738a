// A stand-in for Android's key store provider ("AndroidKeyStore"), which the Android host supplies
// and Robolectric lacks: a KeyStore kept in memory and an AES KeyGenerator that stores its key there.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider
{
	private static final Map<String, Key> keys = new HashMap<>();

	private AndroidKeyStoreProvider()
	{
		super("AndroidKeyStore", "1.0", "Android key store stand-in");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	/** Registers a fresh, empty key store under "AndroidKeyStore", in place of any earlier one. */
	public static void install()
	{
		keys.clear();
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return keys.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return keys.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return keys.containsKey(alias);
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			keys.put(alias, key);
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			keys.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(keys.keySet());
		}

		@Override
		public int engineSize()
		{
			return keys.size();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}
	}

	/** Takes a KeyGenParameterSpec and keeps the key it makes under the spec's alias. */
	public static final class AesGenerator extends KeyGeneratorSpi
	{
		private KeyGenParameterSpec spec;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			if (!(params instanceof KeyGenParameterSpec))
				throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
			spec = (KeyGenParameterSpec) params;
		}

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random)
		{
			throw new UnsupportedOperationException("KeyGenParameterSpec required");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			final byte[] raw = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
			new SecureRandom().nextBytes(raw);
			final SecretKey key = new SecretKeySpec(raw, "AES");
			keys.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
