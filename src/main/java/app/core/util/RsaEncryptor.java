/*
 * Holds one PKCS12 keystore and its alias for signing. Call generateKeystore or loadKeystore
 * before getPrivateKey or getCertificateChain, because those two read the stored keyStore and
 * alias.
 */
package app.core.util;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

/**
 * The signing key of an APK: a PKCS12 keystore with one RSA key and its self-signed certificate.
 * generateKeystore makes one and keeps it; loadKeystore loads one from a stream.
 */
public class RsaEncryptor {
	private KeyStore keyStore;
	private String alias;

	/**
	 * Creates a 2048-bit RSA pair and a self-signed SHA256withRSA certificate whose subject and
	 * issuer are both dn. It returns the stored keystore bytes.
	 */
	public byte[] generateKeystore(String dn, int years, String alias, String password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		Calendar until = Calendar.getInstance();
		// The certificate is valid from now until years later. For example, a years value of 25
		// ends it 25 calendar years from today.
		until.add(Calendar.YEAR, years);
		X500Name name = new X500Name(dn);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				new BigInteger(64, new SecureRandom()), new Date(), until.getTime(), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with a null stream makes an empty keystore, which must happen before an entry
		// can be set.
		store.load(null, null);
		// The key entry and the whole store share the same password, so getPrivateKey takes that
		// one password.
		store.setKeyEntry(alias, pair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, password.toCharArray());
		keyStore = store;
		this.alias = alias;
		return out.toByteArray();
	}

	public void loadKeystore(InputStream in, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(in, password.toCharArray());
		keyStore = store;
		// Only the first alias is used. A keystore with several entries signs with whichever alias
		// comes first.
		alias = store.aliases().nextElement();
	}

	public PrivateKey getPrivateKey(String password) throws Exception {
		return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
	}

	public Certificate[] getCertificateChain() throws Exception {
		return keyStore.getCertificateChain(alias);
	}
}
