package model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MyCATest
{

    private static final String CERTS = "src/test/resources/";

    @Test
    public void verifyCertificateNeedsRegisteredSerialAndSameSignature() throws Exception
    {

        MyCA ca = new MyCA();

        assertTrue(ca.verifyCertificate(CERTS + "registered.der", CERTS + "registered.der"));
        assertFalse(ca.verifyCertificate(CERTS + "registered.der", CERTS + "other-key.der"));
        assertFalse(ca.verifyCertificate(CERTS + "unregistered.der", CERTS + "unregistered.der"));

    }

}
