package com.e1c.mobile;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Used when certificate verification is off: any server chain is accepted, everything else goes
 * to the wrapped manager.
 */
class TrustManagerWrapper implements X509TrustManager {
	private final X509TrustManager trustManager;

	TrustManagerWrapper(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The client check and the issuer list still come from the wrapped manager. Only the
		// server check differs.
		trustManager.checkClientTrusted(chain, authType);
	}

	/**
	 * Returning without throwing is what accepts a chain, since a CertificateException would
	 * reject it.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
