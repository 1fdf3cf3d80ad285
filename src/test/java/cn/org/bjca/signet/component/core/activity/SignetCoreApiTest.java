package cn.org.bjca.signet.component.core.activity;

import android.util.Base64;

import cn.org.bjca.signet.component.core.SignetTestBase;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Test;

import stubserver.SignetStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SignetCoreApiTest extends SignetTestBase {

    @Test
    public void registerWithActivationCodeStoresCertificateOverPinBoundKey() throws Exception {
        SignetStore.User user = personalUser("AC-4101", "张三", "13800000001");

        RegisterResult result = register(user, PIN);

        assertEquals(user.msspId, result.getMsspID());
        assertEquals("13800000001", result.getUserMobile());
        assertEquals("张三", result.getUserName());
        CertStore certStore = CertStore.getInstance(host);
        byte[] key = CryptoUtil.deriveKey(DeviceUtils.getDeviceId(host).getBytes(),
                Base64.decode(certStore.getValue(user.msspId, "_SM2_SIGN_RANDOM"), Base64.NO_WRAP), PIN.getBytes(), "2");
        X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(certStore.getValue(user.msspId, "_SM2_SIGN_CERT"), Base64.NO_WRAP));
        assertArrayEquals(CryptoUtil.deriveClientSecret(key), cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertEquals(user.cert, certStore.getValue(user.msspId, "_SM2_SIGN_CERT"));
    }
}
