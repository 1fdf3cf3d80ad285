/*
 * Exercises SignetToolApi's static helpers on a user registered through SignetTestBase. One test
 * lists the user and its certificates, reads the device id and clears certificates. The other
 * parses a certificate, envelopes data to it and validates it against the certificate chain
 * shipped in the app's assets. Both rely on the base class for host, PIN, OK, server and the
 * register and personalUser helpers. The second test issues its certificates from the stub
 * server's CA, whose certificates the asset chain is expected to accept.
 */
package cn.org.bjca.signet.component.core.activity;

import android.util.Base64;

import cn.org.bjca.signet.component.core.SignetTestBase;
import cn.org.bjca.signet.component.core.bean.results.GetCertResult;
import cn.org.bjca.signet.component.core.enums.CertType;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import stubserver.SignetStore;
import stubserver.StubServer;
import stubserver.TestCa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * SignetToolApi's local tools, called as the app calls them.
 */
public class SignetToolApiTest extends SignetTestBase {

    @Test
    public void usersAndCertificatesListedAndClearedOnTheDeviceTheyAreBoundTo() {
        SignetStore.User user = personalUser("AC-4201", "张三", "13800000001");
        // Registration must complete first, because every query below reads what it stored for
        // this device.
        register(user, PIN);

        assertEquals("张三", SignetToolApi.getUserList(host).getUserListMap().get(user.msspId));
        GetCertResult certs = SignetToolApi.getUserCert(host, user.msspId, CertType.ALL_CERT);
        // ALL_CERT yields one map entry for each of four certificate types. A type the user holds
        // no certificate for comes back as an empty string rather than a missing key, as the RSA
        // entry shows.
        assertEquals(4, certs.getUserCertMap().size());
        assertEquals(user.cert, certs.getUserCertMap().get(CertType.SM2_SIGN_CERT));
        assertEquals("", certs.getUserCertMap().get(CertType.RSA_SIGN_CERT));
        assertEquals(user.deviceId, SignetToolApi.getDeviceId(host).getDeviceId());

        // Clearing a single type is refused with an error code. ALL_CERT succeeds, and it also
        // drops the user from the user list.
        assertEquals("0x12200001", SignetToolApi.clearCert(host, user.msspId, CertType.SM2_SIGN_CERT).getErrCode());
        assertEquals(OK, SignetToolApi.clearCert(host, user.msspId, CertType.ALL_CERT).getErrCode());
        assertTrue(SignetToolApi.getUserList(host).getUserListMap().isEmpty());
        // After clearing, the key is still present in the map but holds an empty string, not null.
        assertEquals("", SignetToolApi.getUserCert(host, user.msspId, CertType.SM2_SIGN_CERT).getUserCertMap().get(CertType.SM2_SIGN_CERT));
    }

    @Test
    public void certificateAnalysedEnvelopedToAndValidatedAgainstTheAssetChain() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", TestCa.BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair pair = generator.generateKeyPair();
        // The uncompressed SM2 public point is what the stub CA writes into the certificate, so
        // only pair's private key can open envelopes made to it.
        byte[] point = ((BCECPublicKey) pair.getPublic()).getQ().getEncoded(false);
        long now = System.currentTimeMillis();
        TestCa ca = server.server().ca;
        // Valid from now for 86400000 ms, one day. NO_WRAP keeps the Base64 on a single line.
        String cert = Base64.encodeToString(ca.issue("Signet Test", point, new Date(now), new Date(now + 86400000L))
                .getEncoded(), Base64.NO_WRAP);

        assertEquals("Signet Test", SignetToolApi.analyzeCert(cert).getInfoMap().get("CN"));
        // Text that is not a Base64 certificate yields an error code rather than an exception.
        assertEquals("0x12200000", SignetToolApi.analyzeCert("not a certificate").getErrCode());

        byte[] face = "人脸数据".getBytes(StandardCharsets.UTF_8);
        // The returned envelope is parsed as CMS enveloped data, and its first recipient is taken.
        RecipientInformation recipient = new CMSEnvelopedData(SignetToolApi.Pkcs7EncryptEnvlope(cert, face).getEnvlope())
                .getRecipientInfos().getRecipients().iterator().next();
        // Opening the content with the private key through key agreement and getting the exact
        // bytes back shows the envelope was made to this certificate's key.
        assertArrayEquals(face, recipient.getContent(new JceKeyAgreeEnvelopedRecipient(pair.getPrivate()).setProvider(TestCa.BC)));

        // The path is relative to the module directory, which is where the tests run.
        byte[] chain = Files.readAllBytes(Paths.get("src/main/assets/BJCASM2CA.p7b"));
        assertEquals(OK, SignetToolApi.EvpValidateCert(chain, cert).getErrCode());
        // The validity window ended a day ago, so validation fails even though the issuer is the
        // same CA.
        String expired = Base64.encodeToString(ca.issue("Signet Test", point, new Date(now - 2 * 86400000L),
                new Date(now - 86400000L)).getEncoded(), Base64.NO_WRAP);
        assertEquals("0x12200000", SignetToolApi.EvpValidateCert(chain, expired).getErrCode());
        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StubServer.DIR + "/tls.p12")) {
            tls.load(in, "changeit".toCharArray());
        }
        // A certificate from the stub server's TLS keystore has a different issuer, so validation
        // against the asset chain must reject it.
        String otherIssuer = Base64.encodeToString(tls.getCertificate(tls.aliases().nextElement()).getEncoded(), Base64.NO_WRAP);
        assertEquals("0x12200000", SignetToolApi.EvpValidateCert(chain, otherIssuer).getErrCode());
    }
}
