/*
 * Logs in to a PKCS#11 token and exposes its key. sendPincode checks the library path from a
 * system property, configures the JDK's SunPKCS11 provider for slot list index 0, and loads its
 * key store with the PIN. It then keeps the key entry it found, registers the provider and records
 * a result code. The getters return what that login found, and close logs the provider out.
 * Because the result code starts as DRIVER_NOT_INSTALLED, reading it before any login reports that
 * code.
 */
package com.jalrolix.securetoken;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * The USB token through PKCS#11, with the JDK's SunPKCS11 provider. The path of the token's
 * PKCS#11 library is the system property toolview.pkcs11.library.
 */
public class SecureToken3 implements SecureToken {

    private static final Logger logger = Logger.getLogger(SecureToken3.class.toString());

    public static final String LIBRARY_PROPERTY = "toolview.pkcs11.library";

    private int resultCode = DRIVER_NOT_INSTALLED;
    private Provider provider;
    private PrivateKey privateKey;
    private Certificate[] certificateChain;

    @Override
    public SecureToken sendPincode(String pin) {
        String library = System.getProperty(LIBRARY_PROPERTY);
        // A missing property or a path that is not a regular file returns at once, before any
        // provider is touched.
        if (library == null || !new File(library).isFile()) {
            resultCode = DRIVER_NOT_INSTALLED;
            return this;
        }
        try {
            // configure returns a new provider built from this inline text; the leading "--" marks
            // it as the configuration itself rather than a file name.
            provider = Security.getProvider("SunPKCS11")
                    .configure("--name=SecureToken\nlibrary=" + library + "\nslotListIndex=0\n");
            // a token still logged in from an earlier try would take any PIN
            ((AuthProvider) provider).logout();
            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            keyStore.load(null, pin.toCharArray());
            // When several aliases hold keys, the last one listed wins, because each one
            // overwrites both fields.
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) keyStore.getKey(alias, null);
                    certificateChain = keyStore.getCertificateChain(alias);
                }
            }
            // signing finds the provider of the token's key among the registered ones
            Security.removeProvider(provider.getName());
            Security.addProvider(provider);
            // A login that succeeds but finds no key entry counts as TOKEN_NOT_FOUND.
            resultCode = privateKey != null ? LOGGED_IN : TOKEN_NOT_FOUND;
        } catch (Exception ex) {
            logger.log(Level.INFO, "token login {0}", ex.toString());
            resultCode = TOKEN_NOT_FOUND;
            // The cause chain is walked because the key store can wrap the token's LoginException
            // inside another exception; any other failure stays TOKEN_NOT_FOUND.
            for (Throwable t = ex; t != null; t = t.getCause()) {
                if (t instanceof LoginException) {
                    resultCode = WRONG_PIN;
                }
            }
        }
        return this;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    @Override
    public void close() {
        try {
            // The provider is null when sendPincode never reached configure, so there is nothing
            // to log out.
            if (provider != null) {
                ((AuthProvider) provider).logout();
            }
        } catch (LoginException ex) {
            logger.log(Level.INFO, "token logout {0}", ex.getMessage());
        }
    }
}
