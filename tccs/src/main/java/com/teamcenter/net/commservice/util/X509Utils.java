package com.teamcenter.net.commservice.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Utility methods for checking X.509 certificate usages
 *
 */

public class X509Utils {
    /** Client authentication */
    public static final String id_kp_clientAuth = "1.3.6.1.5.5.7.3.2";
    /** Microsoft Smart Card login */
    public static final String szOID_KP_SMARTCARD_LOGON = "1.3.6.1.4.1.311.20.2.2";
    /** "All Purpose" usage */
    public static final String anyExtendedKeyUsage = "2.5.29.37.0";

    /**
     * Check TLS Client Certificate
     * Certificate must have digitalSignature
     * KeyUsage, and must have Client Authentication, Smart Card Logon or "All Purpose"
     * EKU.
     * @param cert ClientCertificate
     * @return true if the certificate may be used as a TLS client certificate, false otherwise
     * @exception CertificateException Parsing exceptions
     */
    public static boolean checkTLSClient(X509Certificate cert) throws CertificateException {

        // Check key usage
        if (!checkKeyUsage(cert, 0))
            return false;

        // Check EKU
        if (checkEKU(cert, id_kp_clientAuth) || checkEKU(cert, szOID_KP_SMARTCARD_LOGON))
            return true;

        // Didn't pass.
        return false;
    }

    /**
     * Check KeyUsage Extension for a single usage
     * @param cert X.509 certificate
     * @param desiredKeyUsage The desired certificate key usage
     * @return true if key usage is present in certificate, false otherwise
     */
    public static boolean checkKeyUsage(X509Certificate cert, int desiredKeyUsage) {

        // Indexes follow the X.509 KeyUsage bit order, so index 0 is digitalSignature. A missing
        // extension passes. An array too short to hold the bit fails, for example length 0 with
        // desired index 0.
        boolean[] keyUsage = cert.getKeyUsage();

        // No extension -- Pass
        if (keyUsage == null)
            return true;

        // If there is an extension, only the desired usage bit is checked
        return (keyUsage.length > desiredKeyUsage && keyUsage[desiredKeyUsage]);
    }

    /**
     * Check extended key usage for the desired EKU
     * @param cert X.509 certificate
     * @param desiredEKUOid Desired EKU OID
     * @return true if EKU is present in certificate, false otherwise
     * @exception CertificateException Parsing exception
     */
    public static boolean checkEKU(X509Certificate cert, String desiredEKUOid) throws CertificateException {

        // Any desired OID passes when the list holds the "All Purpose" OID. An extension that
        // cannot be parsed raises CertificateException to the caller.
        List eku = cert.getExtendedKeyUsage();

        // No extension
        if (eku == null)
            return true;

        // If there is an extension, only the desired usage is checked
        // "All Purpose" always passes
        return (eku.contains(desiredEKUOid) || eku.contains(anyExtendedKeyUsage));
    }

}
