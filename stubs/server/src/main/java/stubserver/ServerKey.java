// Part of the stand-in server (stubs/server): stands in for a back end's own key and certificate, the
// server certificate the app fetches (getAppCert) and envelopes the face data for.
package stubserver;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.jce.interfaces.ECPublicKey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

/**
 * An SM2 key made at start and its certificate from the test CA (so the app validates it against
 * BJCASM2CA.p7b). Opens the PKCS#7 envelopes made for that certificate
 * (SignetToolApi.Pkcs7EncryptEnvlope) and signs with the key.
 */
public class ServerKey {

    /** The certificate, Base64 DER. */
    public final String cert;

    private final KeyPair keys;

    public ServerKey(TestCa ca, String subject, Date notAfter) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", TestCa.BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        keys = generator.generateKeyPair();
        byte[] point = ((ECPublicKey) keys.getPublic()).getQ().getEncoded(false);
        cert = Base64.getEncoder().encodeToString(ca.issue(subject, point, new Date(), notAfter).getEncoded());
    }

    /**
     * @param envelope a Base64 PKCS#7 EnvelopedData
     * @return its content, or null when it was not made for this key or is no envelope
     */
    public byte[] open(String envelope) {
        try {
            for (RecipientInformation recipient : new CMSEnvelopedData(Base64.getDecoder().decode(envelope))
                    .getRecipientInfos().getRecipients()) {
                try {
                    return recipient.getContent(new JceKeyAgreeEnvelopedRecipient(keys.getPrivate()).setProvider(TestCa.BC));
                } catch (Exception e) {
                    // made for another key: try the next recipient
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * @return the DER SM3withSM2 signature of data
     */
    public byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SM3withSM2", TestCa.BC);
        signer.initSign(keys.getPrivate());
        signer.update(data);
        return signer.sign();
    }
}
