package cn.bravenex.tdmsp;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class Msp {
	/**
	 * @param base64 Base64 of the certificate's DER bytes
	 */
	public static X509Certificate base64StringToCert(String base64) throws CertificateException {
		byte[] der = Base64.getDecoder().decode(base64);
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * @return true when cert is signed by the root certificate's key and is within its validity dates
	 */
	public static boolean validateCert(X509Certificate rootCert, X509Certificate cert) {
		try {
			cert.checkValidity();
			cert.verify(rootCert.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * @return the O of the certificate's subject, or null
	 */
	public static String getOrganizationName(X509Certificate cert) throws InvalidNameException {
		for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
			if ("O".equalsIgnoreCase(rdn.getType())) {
				return rdn.getValue().toString();
			}
		}
		return null;
	}
}
