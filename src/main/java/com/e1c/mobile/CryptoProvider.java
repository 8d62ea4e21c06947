package com.e1c.mobile;

import android.support.annotation.Keep;

import java.security.Provider;

/**
 * The security provider that the engine chooses for a signature; null means the platform default.
 */
public class CryptoProvider {
	public Provider provider;

	@Keep
	public CryptoProvider(Provider provider) {
		this.provider = provider;
	}
}
