/*
 * Issues X.509 v3 certificates signed with a Java-serialized private key read from disk, and
 * checks a certificate against a list of known serial numbers, a second certificate's signature,
 * its validity dates and a serialized CA public key. The constructor registers the Bouncy Castle
 * provider and resets the static key path and serial list, so it must run before either method.
 * Each new certificate's serial is appended to that list, so verification in the same run accepts
 * it.
 */
package model;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class MyCA
{

    /**
     * Path of the serialized CA private key; static, so every instance shares it and each
     * constructor call overwrites it.
     */
    private static String PRIVATE_KEY;

    /**
     * Serials that verifyCertificate accepts; static and recreated by every constructor, so
     * serials added earlier are lost when another MyCA is built.
     */
    private static ArrayList<String> SERIALNUMBER_LIST;

    public MyCA()
    {

        Security.addProvider(new BouncyCastleProvider());
        PRIVATE_KEY = "D:/priCA.key";
        SERIALNUMBER_LIST = new ArrayList<>();

        SERIALNUMBER_LIST.add("1354445180");
        SERIALNUMBER_LIST.add("1354445208");

    }

    public void createCertificate(X500Name subject, PublicKey publicKey, String path)
            throws CertificateException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, ClassNotFoundException
    {

        X509CertInfo certInfo = new X509CertInfo();
        certInfo.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        // Serial is the current Unix time in seconds cast to int, e.g. 1700000000123 ms gives
        // 1700000000, so certificates issued within the same second share a serial.
        certInfo.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber((int) (System.currentTimeMillis() / 1000)));
        certInfo.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get("SHA256withRSA")));
        certInfo.set(X509CertInfo.ISSUER, new X500Name("CN=ExampleUniversity, OU=JavaSoft, O=Sun Microsystems, C=US"));
        // The L suffix keeps the 365-day span (31,536,000,000 ms) in long arithmetic, since that
        // value exceeds the int range.
        certInfo.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(), new Date(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L)));
        certInfo.set(X509CertInfo.SUBJECT, subject);
        certInfo.set(X509CertInfo.KEY, new CertificateX509Key(publicKey));

        X509CertImpl certImpl = new X509CertImpl(certInfo);

        FileInputStream fis = new FileInputStream(PRIVATE_KEY);
        ObjectInputStream ois = new ObjectInputStream(fis);
        // The file must contain a serialized PrivateKey object; other content fails with
        // ClassNotFoundException or ClassCastException.
        PrivateKey priKeyObject = (PrivateKey) ois.readObject();

        ois.close();
        fis.close();

        // Signing produces the encoded form and signature, so getEncoded must come after this
        // call.
        certImpl.sign(priKeyObject, "SHA256withRSA");

        FileOutputStream fos = new FileOutputStream(path);

        fos.write(certImpl.getEncoded());
        fos.close();
        // The serial is recorded only after the file is written, so any earlier exception leaves
        // the list unchanged.
        SERIALNUMBER_LIST.add(certImpl.getSerialNumber().toString());

    }

    public boolean verifyCertificate(String cerUser, String cerUserInCA)
            throws CertificateException, IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException
    {

        boolean result = false;

        FileInputStream cerIn1 = new FileInputStream(cerUser);
        CertificateFactory cf1 = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
        X509Certificate cert1 = (X509Certificate) cf1.generateCertificate(cerIn1);
        String cerSerial = cert1.getSerialNumber().toString();

        // Only certificates with a registered serial number are accepted
        for (String serial : SERIALNUMBER_LIST)
        {
            if (cerSerial.equals(serial))
            {
                result = true;
                break;
            }
        }
        // An unknown serial returns false before the second certificate or the CA key is read.
        if (result == false)
        {
            cerIn1.close();
            return false;
        }

        FileInputStream cerIn2 = new FileInputStream(cerUserInCA);
        CertificateFactory cf2 = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
        X509Certificate cert2 = (X509Certificate) cf2.generateCertificate(cerIn2);

        String sign1 = Base64.getEncoder().encodeToString(cert1.getSignature());
        String sign2 = Base64.getEncoder().encodeToString(cert2.getSignature());

        // True only when both signature byte arrays are identical, compared through their Base64
        // text.
        if (sign1.equals(sign2))
            result = true;
        else
            result = false;
        cerIn1.close();
        cerIn2.close();

        FileInputStream keyIn = new FileInputStream("D:/pubCA.key");
        ObjectInputStream ois = new ObjectInputStream(keyIn);
        PublicKey pubKeyCA = (PublicKey) ois.readObject();
        ois.close();
        keyIn.close();
        // These checks throw rather than return, so an expired or wrongly signed certificate
        // raises an exception and the boolean reflects only the serial and signature comparisons.
        cert1.checkValidity();
        cert1.verify(pubKeyCA);

        return result;
    }

    public static void main(String[] args)
            throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, InvalidKeyException, NoSuchProviderException, SignatureException, ClassNotFoundException
    {

        MyCA lc = new MyCA();

        FileInputStream fis = new FileInputStream("D:/pub.key");
        ObjectInputStream ois = new ObjectInputStream(fis);
        PublicKey pubKeyObject = (PublicKey) ois.readObject();
        ois.close();
        fis.close();

        lc.createCertificate(new X500Name("CN=Jane Doe, OU=ATBMT, O=Example University, C=Vietnam"), pubKeyObject, "D:/lxt.cer");
        // Both arguments name the same file, so the signature comparison matches and the printed
        // result depends on the serial just recorded by createCertificate.
        System.out.println(lc.verifyCertificate("D:/lxt.cer", "D:/lxt.cer"));

    }

}
