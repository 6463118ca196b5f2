package com.teamcenter.net.auth;

import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.platform.win32.Secur32Util;
import com.sun.jna.platform.win32.Sspi;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;

/**
 * Generates the SPNEGO/Kerberos token through Windows SSPI. Used for the Windows
 * SSO implementation.
 */
public class WindowsNegotiateAuthenticator {

    /**
     * The authentication token
     */
    @SuppressWarnings("javadoc")
    private Sspi.SecBufferDesc token = new Sspi.SecBufferDesc();
    private IntByReference contextAttributes = new IntByReference();
    private Sspi.CtxtHandle contextHandle = new Sspi.CtxtHandle();

    /**
     * This drives the loop in getServiceTicketSSPI, which clears it at the start of each call.
     */
    private boolean isContinueNeeded = false;

    /**
     * Constructor
     */
    public WindowsNegotiateAuthenticator() {

    }

    /**
     * Get Service Ticket from Windows SSPI
     * 
     * @param serviceName the service name (typically a string of the HOST/server.example format)
     *            whose ticket needs to be obtained from KDC server.
     * 
     * @return the authentication token.
     */
    public byte[] getServiceTicketSSPI(final String serviceName) {

        final String currentUser =  Secur32Util.getUserNameEx(Secur32.EXTENDED_NAME_FORMAT.NameSamCompatible);

        final Sspi.CredHandle clientCredentialHandle = new Sspi.CredHandle();
        final Sspi.TimeStamp clientLifetime = new Sspi.TimeStamp();

        int credReturnCode = Secur32.INSTANCE.AcquireCredentialsHandle(currentUser, "Kerberos",
                Sspi.SECPKG_CRED_OUTBOUND, null, null, null, null, clientCredentialHandle, clientLifetime);

        // Any nonzero status is a failure and is raised before any context call is made.
        if (0 != credReturnCode) {
            throw new Win32Exception(credReturnCode);
        }

        // This repeats while the last call reported SEC_I_CONTINUE_NEEDED, each repeat continuing
        // the context of the call before. Only the output of the final call is kept in token and
        // returned; the context and the credential handle are released either way.
        isContinueNeeded = false;
        try {
            do {
                initializeSecContext(clientCredentialHandle, serviceName);
            } while (isContinueNeeded);
            return token.getBytes();
        } finally {
            Secur32.INSTANCE.DeleteSecurityContext(contextHandle);
            Secur32.INSTANCE.FreeCredentialsHandle(clientCredentialHandle);
        }
    }

    /**
     * Initialize context, growing the token buffer while SSPI reports it as too small.
     * 
     * @param clientCredentialHandle The client credential handle
     * @param serviceName The service name (typically a string of the HOST/server.example format)
     *            whose ticket needs to be obtained from KDC server.
     */
    private void initializeSecContext(final Sspi.CredHandle clientCredentialHandle, final String serviceName) {
        // The buffer starts at 12288 bytes and grows by the same amount on each retry, for example
        // 12288, then 24576, then 36864.
        int tokenSize = 12288;
        int scRet = 0;
        final int maxTokenSize = 12288;
        do {
            // A new buffer is allocated on every attempt, so a retry never sees the output of the
            // earlier attempt.
            this.token = new Sspi.SecBufferDesc(Sspi.SECBUFFER_TOKEN, tokenSize);
          scRet = Secur32.INSTANCE.InitializeSecurityContext(clientCredentialHandle, isContinueNeeded ? contextHandle : null, serviceName, Sspi.ISC_REQ_CONNECTION, 0, Sspi.SECURITY_NATIVE_DREP, null, 0,
                    contextHandle, token, contextAttributes, null);

            // A too-small buffer means retry with a larger one; every other status except OK or
            // CONTINUE_NEEDED throws.
            if (scRet == WinError.SEC_E_INSUFFICIENT_MEMORY || scRet == WinError.SEC_E_BUFFER_TOO_SMALL) {
                tokenSize += maxTokenSize;
            } else if (scRet == WinError.SEC_I_CONTINUE_NEEDED) {
                isContinueNeeded = true;
            } else if (scRet == WinError.SEC_E_OK) {
                isContinueNeeded = false;
            } else {
                throw new Win32Exception(scRet);
            }
        } while (scRet == WinError.SEC_E_INSUFFICIENT_MEMORY || scRet == WinError.SEC_E_BUFFER_TOO_SMALL);
    }

}
