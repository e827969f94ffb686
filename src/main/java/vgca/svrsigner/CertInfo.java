/*
 * Wraps one X.509 certificate and answers two questions about it: what its subject says and
 * whether it chains to a trusted CA. The constructor parses the subject once, and the four getters
 * read that parsed map, giving an empty string for any absent field. IsValidChain builds trust
 * anchors from the default trust manager on every call, so the trust store in force at call time
 * is the one used.
 */
package vgca.svrsigner;

import com.itextpdf.text.pdf.security.CertificateInfo;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Reads the signer's certificate: subject fields, and whether it chains to the JVM's default trust store
public class CertInfo {
	private final X509Certificate certificate;

	private final CertificateInfo.X500Name subject;

	public CertInfo(X509Certificate certificate) {
		this.certificate = certificate;
		// Parsed once here; every getter reads this map rather than the certificate.
		this.subject = CertificateInfo.getSubjectFields(certificate);
	}

	private String getField(String name) {
		String value = subject.getField(name);
		// Absent fields become "" so callers never need a null check.
		return value == null ? "" : value;
	}

	public String getCommonName() {
		return getField("CN");
	}

	public String getEmail() {
		return getField("E");
	}

	public String getOrgUnit() {
		return getField("OU");
	}

	public String getOrganization() {
		return getField("O");
	}

	// PKIX validation against the default trust store (javax.net.ssl.trustStore), without revocation checking
	public boolean IsValidChain() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JVM's default trust store, which honours
			// javax.net.ssl.trustStore when it is set.
			tmf.init((KeyStore) null);
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
						anchors.add(new TrustAnchor(ca, null));
					}
				}
			}
			// If no anchors were found, this constructor throws
			// InvalidAlgorithmParameterException, which the catch turns into false.
			PKIXParameters params = new PKIXParameters(anchors);
			params.setRevocationEnabled(false);
			// The path holds only this certificate, so it passes only when its issuer is itself an
			// anchor; an intermediate CA not in the store makes it fail.
			CertPathValidator.getInstance("PKIX").validate(
					CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(certificate)), params);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
