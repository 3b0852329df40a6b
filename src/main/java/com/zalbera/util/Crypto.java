package com.zalbera.util;

import com.zalbera.ZalberaException;
import com.zalbera.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zalbera.util.Base64;

/**
 * Provides various crypto utility methods such as message encryption and
 * loading of public keys from the Zalbera servers.
 * 
 * 
 */
public final class Crypto {
	private static final String CRYPTO_ERROR = "A crypto error occured";
	private static final String PKCS1_BLOCK_SIZE_ERROR = " - PKCS1 output block size incorrect";
	private static final int REQUIRED_SALT_MAX_LENGTH = 20;
	private static final int REQUIRED_SALT_MIN_LENGTH = 5;
	private static final String RSA = "RSA";

	private static Object lock = new Object();

	// 1 day in milliseconds
	private static final int KEY_EXPIRY = 1 * 24 * 60 * 60 * 1000;
	/**
	 * Cache of loaded keys, keyed by the key location string. Entries are replaced only after they
	 * expire or are removed by unloadPublicKey.
	 */
	private static Map<String, PublicKeyWrapper> publicKeyMap = Collections.synchronizedMap(new HashMap<String, PublicKeyWrapper>());

	public static PublicKey getPublicKey() {
		return getPublicKey(Settings.getZalberaPublicKeyLocation());
	}

	/**
	 * Returns the cached key, reloading it when absent or older than KEY_EXPIRY (86,400,000 ms).
	 * If a reload fails, the failure is logged and the expired key already held is returned, so it
	 * stays in use and the load is retried on the next call. With no key held, the failure is thrown.
	 */
	public static PublicKey getPublicKey(String publicKeyLocation) {

		// Has the public key already been loaded?
PublicKeyWrapper wrapper = publicKeyMap.get(publicKeyLocation);

		// If it has not then load it from the server.
		if ( wrapper == null || wrapper.getKeyDownloadTime() + KEY_EXPIRY < System.currentTimeMillis() ) {
			ZalberaException er = null;
			try {
				// Only the download and store are serialized. Callers that all see an expired
				// entry each download the key in turn.
				synchronized (lock) {
					wrapper = new PublicKeyWrapper(loadPublicKey(new URL(publicKeyLocation)));
					publicKeyMap.put(publicKeyLocation, wrapper);
				}
			} catch (MalformedURLException e) {
				er = errorCreator(e);
			} catch (ZalberaException e) {
				// It is possible for a key load failure to not be a problem,
				// if it fails we
				// will attempt to load it again later
				er = e;
			}
			if ( er != null ) {
				// The stack trace is rendered to a string so the whole trace goes into one warning
				// entry.
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				er.printStackTrace(printWriter);
				Constants.LOG.warning("Failed to load Zalbera public key from " + publicKeyLocation + "\n" + result.toString());
				if ( wrapper == null ) {
					throw er;
				}
			}
		}
		return wrapper.getPublicKey();
	}

	public String encrypt(String clearText, String publicKeyLocation) {
		// The clear text is prefixed with a random salt and the current time
		String salt = UUID.randomUUID().toString().replaceAll("-", "").substring(REQUIRED_SALT_MIN_LENGTH, REQUIRED_SALT_MAX_LENGTH);
		// Layout is salt\millis\clearText, separated by a single backslash. getBytes() uses the
		// platform default charset.
		String pwd = salt + "\\" + System.currentTimeMillis() + "\\" + clearText;
		return encrypt(pwd.getBytes(), false, publicKeyLocation);
	}

	/**
	 * Encrypts the supplied <code>clearText</code> using the Zalbera
	 * <code>PublicKey</code>.
	 * 
	 * @param clearText
	 * @return the encrypted text as a Base64 encoded <code>String</code>.
	 */
	public String encrypt(String clearText) {
		return encrypt(clearText, Settings.getZalberaPublicKeyLocation());
	}

	/**
	 * Useful if the public key needs to be updated at any time before it expires
	 */
	public static void unloadPublicKey() {
		unloadPublicKey(Settings.getZalberaPublicKeyLocation());
	}

	public static void unloadPublicKey(String publicKeyLocation) {
		publicKeyMap.remove(publicKeyLocation);
	}

	/**
	 * For cases where <code>byte[]</code> data needs to be encrypted.
	 * 
	 * @param data
	 * @return a Base64 encoded <code>String</code> representing the encrypted
	 *         data.
	 */
	public String encrypt(byte[] data, boolean lineSep, String publicKeyLocation) {
		byte[] secretMessageBytes;
		RSAPublicKey impl = (RSAPublicKey) getPublicKey(publicKeyLocation);
		// false marks these as public-key parameters.
		RSAKeyParameters params = new RSAKeyParameters(false, impl.getModulus(), impl.getPublicExponent());
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
		cipher.init(true, params);
		// When encrypting, PKCS#1 padding must not change the RSA output block size. A mismatch is
		// raised as a ZalberaException before any data is processed.
		if (cipher.getOutputBlockSize() != ((PKCS1Encoding) cipher).getUnderlyingCipher().getOutputBlockSize()) {
			throw new ZalberaException(CRYPTO_ERROR + PKCS1_BLOCK_SIZE_ERROR);
		}
		try {
			// Encrypts a single block. Data must fit within the modulus length minus 11 bytes of
			// PKCS#1 v1.5 padding (245 bytes for a 2048-bit key), and longer input is rejected by
			// the cipher.
			secretMessageBytes = cipher.processBlock(data, 0, data.length);
		} catch (InvalidCipherTextException e) {
			throw errorCreator(e);
		}
		return Base64.encodeToString(secretMessageBytes, lineSep);
	}

	private static PublicKey loadPublicKey(URL location) {
		Constants.LOG.info("Loading Zalbera public key from " + location.toExternalForm());
		try {
			HttpURLConnection c;
			Proxy proxy = Settings.getHttpProxy();
			if ( proxy != null ) {
				c = (HttpURLConnection) location.openConnection(proxy);
			} else {
				c = (HttpURLConnection) location.openConnection();
			}
			try {
				return loadPublicKey(c.getInputStream());
			} finally {
				// The stream has already been read and closed by this point.
				c.disconnect();
			}
		} catch (IOException e) {
			throw errorCreator(e);
		}
	}

	private static PublicKey loadPublicKey(InputStream input) {
		return fromPemEncodingToPublicKey(readInputStream(input));
	}

	private static PublicKey fromPemEncodingToPublicKey(String pemEncodedPublicKey) {
		try {
			KeyFactory fac = KeyFactory.getInstance(RSA);
			byte[] encoded = convertFromOpenSsl(pemEncodedPublicKey).getBytes();
			EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(encoded));
			return fac.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			throw errorCreator(e);
		} catch (InvalidKeySpecException e) {
			throw errorCreator(e);
		}
	}

	private static String convertFromOpenSsl(String key) {
		// Strips PEM armour lines such as "-----BEGIN PUBLIC KEY-----" and newlines, leaving only
		// the Base64 body of the X.509 key.
		return key.replaceAll("-----[A-Z ]*-----", "").replace("\n", "");
	}

	private static String readInputStream(InputStream input) {
		InputStreamReader isr = new InputStreamReader(input);
		BufferedReader reader = new BufferedReader(isr);
		StringBuilder result = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so the lines of the Base64 body are joined with
				// no separator.
				result.append(line);
			}
		} catch (IOException e) {
			throw errorCreator(e);
		} finally {
			try {
				isr.close();
				input.close();
				reader.close();
			} catch (IOException e) {
				throw errorCreator(e);
			}
		}
		return result.toString();
	}

	private static ZalberaException errorCreator(Exception innerException) {
		return new ZalberaException(CRYPTO_ERROR, innerException);
	}

	/**
	 * Holds a key together with the time it was constructed, which is used for expiry.
	 */
	private static class PublicKeyWrapper {
		private PublicKey publicKey;
		private Date keyDownloadTime;

		public PublicKeyWrapper(PublicKey publicKey) {
			this.publicKey = publicKey;
			this.keyDownloadTime = new Date();
		}

		public PublicKey getPublicKey() {
			return this.publicKey;
		}

		public long getKeyDownloadTime() {
			return this.keyDownloadTime.getTime();
		}

	}
}
