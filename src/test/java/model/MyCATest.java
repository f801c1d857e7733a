/*
 * Tests MyCA's certificate issuing and checking by reading back what it writes and asserting on
 * the parsed X.509 certificates. The issuing test writes into a JUnit temporary folder. It then
 * checks the version, subject, key, issuer and one-year validity, and verifies the signature with
 * a CA public key deserialized from a fixed path. The main test captures standard output and
 * expects it to print "true" and to leave a certificate for a fixed subject at a fixed path. The
 * verify tests pass pairs of DER files from the resources folder and expect true, false or a
 * specific exception.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.security.x509.X500Name;

public class MyCATest
{

    private static final String CERTS = "src/test/resources/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parses the first certificate in the file with the X.509 CertificateFactory, then closes the
     * stream.
     */
    private static X509Certificate read(String path) throws Exception
    {

        FileInputStream in = new FileInputStream(path);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        in.close();
        return cert;

    }

    @Test
    public void createCertificateIssuesV3CertificateSignedByCA() throws Exception
    {

        String subject = "CN=Test User, O=Example University, C=VN";
        PublicKey userKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        File cer = folder.newFile("user.cer");

        new MyCA().createCertificate(new X500Name(subject), userKey, cer.getPath());

        X509Certificate cert = read(cer.getPath());
        assertEquals(3, cert.getVersion());
        assertEquals(new X500Principal(subject), cert.getSubjectX500Principal());
        assertEquals(userKey, cert.getPublicKey());
        assertEquals(new X500Principal("CN=ExampleUniversity, OU=JavaSoft, O=Sun Microsystems, C=US"), cert.getIssuerX500Principal());
        // 365 days is 31,536,000,000 ms; the delta of 1000 lets the validity span differ from that
        // by up to one second.
        assertEquals(365 * 24 * 60 * 60 * 1000L, cert.getNotAfter().getTime() - cert.getNotBefore().getTime(), 1000);

        ObjectInputStream ois = new ObjectInputStream(new FileInputStream("D:/pubCA.key"));
        PublicKey caKey = (PublicKey) ois.readObject();
        ois.close();
        // verify throws if the signature does not check against caKey, so this passes only for a
        // certificate signed with the key stored at that path.
        cert.verify(caKey);

    }

    @Test
    public void mainIssuesCertificateForJaneDoeAndAcceptsIt() throws Exception
    {

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Redirects System.out so that what main prints can be compared; the finally block
        // restores the original stream even if main throws.
        System.setOut(new PrintStream(printed));
        try
        {
            MyCA.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }

        // trim drops the trailing line separator, so main must print exactly true and nothing
        // else.
        assertEquals("true", printed.toString().trim());
        assertEquals(new X500Principal("CN=Jane Doe, OU=ATBMT, O=Example University, C=Vietnam"), read("D:/lxt.cer").getSubjectX500Principal());

    }

    @Test
    public void verifyCertificateNeedsRegisteredSerialAndSameSignature() throws Exception
    {

        MyCA ca = new MyCA();

        // Expects true only when registered.der is given as both arguments; pairing it with
        // other-key.der, or passing unregistered.der twice, must give false.
        assertTrue(ca.verifyCertificate(CERTS + "registered.der", CERTS + "registered.der"));
        assertFalse(ca.verifyCertificate(CERTS + "registered.der", CERTS + "other-key.der"));
        assertFalse(ca.verifyCertificate(CERTS + "unregistered.der", CERTS + "unregistered.der"));

    }

    @Test(expected = SignatureException.class)
    public void verifyCertificateRefusesAlteredCertificateWithCopiedSignature() throws Exception
    {

        // The failure must surface as a SignatureException rather than a false return.
        new MyCA().verifyCertificate(CERTS + "altered.der", CERTS + "registered.der");

    }

    @Test(expected = CertificateExpiredException.class)
    public void verifyCertificateRefusesExpiredCertificate() throws Exception
    {

        // Passing expired.der twice must raise CertificateExpiredException instead of returning
        // false.
        new MyCA().verifyCertificate(CERTS + "expired.der", CERTS + "expired.der");

    }

}
