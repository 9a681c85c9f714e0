package com.jalrolix.securetoken;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A USB token that holds the signer's key.
 */
public interface SecureToken {

    /** The token's PKCS#11 library is not installed. */
    int DRIVER_NOT_INSTALLED = 0;
    /** No token is plugged in. */
    int TOKEN_NOT_FOUND = 1;
    /** The PIN is wrong. */
    int WRONG_PIN = 2;
    /** Logged in. */
    int LOGGED_IN = 3;

    /** Logs in with the PIN; the result code of the token afterwards tells how it went. */
    SecureToken sendPincode(String pin);

    int getResultCode();

    PrivateKey getPrivateKey();

    Certificate[] getCertificateChain();

    /** Logs out. */
    void close();
}
