package androidplatform.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the part of Android's security platform that the JVM lacks: Android's BouncyCastle
 * provider, whose "BKS" key store is the default there. Every service is BouncyCastle's own; only
 * its "BKS" and "PKCS12" key stores are extended to follow Android's rules: a key entry is read
 * with getEntry(alias, null) and stored with PasswordProtection(null), that is with no key
 * password, which BouncyCastle's key stores accept. The host installs it as Android has it
 * (stubs/host: PlatformSetup).
 */
public class PlatformProvider extends Provider {
	public static final String NAME = "AndroidBC";

	public PlatformProvider() {
		super(NAME, "1.0", "BouncyCastle with Android's key store rules");
		putAll(new BouncyCastleProvider());
		put("KeyStore.BKS", Bks.class.getName());
		put("KeyStore.PKCS12", Pkcs12.class.getName());
	}

	/** The protection a key entry is read with when none is given. */
	static KeyStore.ProtectionParameter forGet(KeyStore.ProtectionParameter protection, boolean keyEntry) {
		return protection == null && keyEntry ? new KeyStore.PasswordProtection(null) : protection;
	}

	/** True for a private key stored with no protection or a null password. */
	static boolean withoutPassword(KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
		return entry instanceof KeyStore.PrivateKeyEntry && (protection == null
				|| protection instanceof KeyStore.PasswordProtection
				&& ((KeyStore.PasswordProtection) protection).getPassword() == null);
	}

	public static class Bks extends BcKeyStoreSpi.Std {
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
				throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
			return super.engineGetEntry(alias, forGet(protection, engineIsKeyEntry(alias)));
		}

		@Override
		public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
				throws KeyStoreException {
			if (withoutPassword(entry, protection)) {
				KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) entry;
				engineSetKeyEntry(alias, key.getPrivateKey(), null, key.getCertificateChain());
			} else {
				super.engineSetEntry(alias, entry, protection);
			}
		}
	}

	public static class Pkcs12 extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
				throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
			return super.engineGetEntry(alias, forGet(protection, engineIsKeyEntry(alias)));
		}

		@Override
		public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
				throws KeyStoreException {
			if (withoutPassword(entry, protection)) {
				KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) entry;
				engineSetKeyEntry(alias, key.getPrivateKey(), null, key.getCertificateChain());
			} else {
				super.engineSetEntry(alias, entry, protection);
			}
		}
	}
}
