/*
 * Builds the SSLContext that the RMI server sockets use, from keystore settings read through
 * ECIRmiProperties. With no keystore configured, the context is set up with the JSSE provider
 * defaults. Otherwise one keystore file is loaded and used both for this side's own keys and for
 * the certificates it trusts. Every checked security or I/O failure becomes an
 * RmiConfigurationException.
 */
package calrevik.rmiapi.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import calrevik.rmiapi.ECIRmiProperties;
import calrevik.rmiapi.RmiConfigurationException;

/**
 * Builds the SSL context used for RMI from the configured keystore.
 */
public class RmiSslContextFactory {
    public static SSLContext createSslContext() throws RmiConfigurationException {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            
            // With null key and trust managers, init falls back to the installed providers'
            // default factories.
            if (ECIRmiProperties.getRmiSslKeyStore() == null) {
                sslContext.init(null, null, null);
                return sslContext;
            }
            
            String sPassword = ECIRmiProperties.getRmiSslKeyStorePassword();
            // A null password becomes an empty array, so load and the key manager still get a
            // non-null value.
            char[] password = sPassword != null ? sPassword.toCharArray() : new char[0];
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            File ksFile = new File(ECIRmiProperties.getRmiSslKeyStore());
            // Checking the file first gives a configuration error that names the path, instead of
            // a FileNotFoundException.
            if (ksFile.exists()) {
                keyStore.load(new BufferedInputStream(new FileInputStream(ksFile)), password);
            } else {
                throw new RmiConfigurationException("Cannot find keystore file for RMI/SSL. Keystore="
                    + ECIRmiProperties.getRmiSslKeyStore());
            }
            
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());

            // The same keystore is the trust store, so only peers whose certificates chain to
            // entries in it are accepted.
            trustManagerFactory.init(keyStore);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // Private keys are unlocked with the keystore password; a key with a different
            // password fails with UnrecoverableKeyException.
            keyManagerFactory.init(keyStore, password);

            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            throw new RmiConfigurationException(e);
        } catch (KeyStoreException e) {
            throw new RmiConfigurationException(e);
        } catch (CertificateException e) {
            throw new RmiConfigurationException(e);
        } catch (UnrecoverableKeyException e) {
            throw new RmiConfigurationException(e);
        } catch (KeyManagementException e) {
            throw new RmiConfigurationException(e);
        } catch (IOException e) {
            // KeyStore.load also reports a wrong password or a bad format as IOException, so this
            // message covers those too.
            throw new RmiConfigurationException("Problem while reading keystore file:"
                + ECIRmiProperties.getRmiSslKeyStore(), e);
        }
    }
}
