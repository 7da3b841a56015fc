/*
 * Extends the cryptix PKCS7 padding; both overrides only delegate to the parent, so padding
 * behaves as PKCS7.
 */
package calrevik.server.security;

import cryptix.provider.padding.PKCS7;

public class PKCS7Padding extends PKCS7 {

    @Override
    protected boolean engineIsValidBlockSize(int blockSize) {
	return super.engineIsValidBlockSize(blockSize);
    }

    @Override
    protected void engineSetBlockSize(int blockSize) {
	super.engineSetBlockSize(blockSize);
    }
}
