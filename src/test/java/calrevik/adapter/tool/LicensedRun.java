package calrevik.adapter.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.Adler32;

import cryptix.util.core.Hex;

import calrevik.server.security.CryptoKeys;
import calrevik.server.security.LicenseManager;

/**
 * Test launcher and licence maker: a key generated at run time, a server licence signed with it and wrapper
 * licences encrypted with it. As a main, it loads the licence with the key and runs a program's main behind the
 * check: LicensedRun key licenceFile mainClass args...
 */
public class LicensedRun {
    private KeyPair pair;
    /** cast5Key:rsaModulus:rsaExponent, as CryptoKeys reads it */
    final String key;

    LicensedRun() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        pair = generator.generateKeyPair();
        byte[] cast5 = new byte[16];
        new SecureRandom().nextBytes(cast5);
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        key = Hex.toString(cast5) + ":" + pub.getModulus().toString(16) + ":" + pub.getPublicExponent().toString(16);
        CryptoKeys.initialize(key);
    }

    /** writes a server licence holding the given policy lines. */
    void writeLicence(File file, String policies) throws Exception {
        String data = Hex.toString(CryptoKeys.encrypt(policies.getBytes("8859_1")));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "8859_1");
        out.write("<-- begin -->\n" + Hex.toString(signer.sign()) + "\n<-- section -->\n" + data + "\n<-- end -->\n");
        out.close();
    }

    /** writes the wrapper licence of a CORE wrapper whose bundle folder is wrapperName, over the given files. */
    void writeWrapperLicence(File file, String wrapperName, File[] files) throws Exception {
        StringBuffer text = new StringBuffer("wrapperName=" + wrapperName + "\nwrapperType=CORE\nnumberOfFilesIntoBundle=" + files.length + "\n");
        for (int i = 0; i < files.length; i++) {
            Adler32 sum = new Adler32();
            FileInputStream in = new FileInputStream(files[i]);
            for (int b = in.read(); b != -1; b = in.read())
                sum.update(b);
            in.close();
            text.append("(" + files[i].getName() + ")=" + sum.getValue() + "\n");
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(Hex.toString(CryptoKeys.encrypt(text.toString().getBytes("8859_1"))).getBytes());
        out.close();
    }

    public static void main(String[] args) throws Exception {
        LicenseManager.checkStartUpPermission(new FileInputStream(args[1]), args[0]);
        String[] rest = new String[args.length - 3];
        System.arraycopy(args, 3, rest, 0, rest.length);
        Class.forName(args[2]).getMethod("main", String[].class).invoke(null, (Object) rest);
    }
}
