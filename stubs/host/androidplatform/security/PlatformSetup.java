package androidplatform.security;

import java.security.Security;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stand-in for the device's own start, as the host (Robolectric) runs it before the application is
 * created, on every run: Android's security platform is in place, PlatformProvider first and BKS
 * the default key store type, while the trust store of certificate authorities keeps its own type.
 * Registered in META-INF/services.
 */
public class PlatformSetup implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		Security.insertProviderAt(new PlatformProvider(), 1);
		if (System.getProperty("javax.net.ssl.trustStoreType") == null)
			System.setProperty("javax.net.ssl.trustStoreType", Security.getProperty("keystore.type"));
		Security.setProperty("keystore.type", "BKS");
	}
}
