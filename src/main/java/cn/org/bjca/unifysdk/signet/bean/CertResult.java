/*
 * Builds a flat result from a BouncyCastle X509CertificateHolder. The constructor reads the
 * subject, issuer, serial and validity once and stores each as a string. The no-argument
 * constructor leaves every field null.
 */
package cn.org.bjca.unifysdk.signet.bean;

import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 证书解析结果, 以字段名传给 Flutter: 持有人 (CN), 主题, 颁发者, 序列号 (十六进制) 与有效期
 * (startTime, endTime 为 "yyyy-MM-dd HH:mm:ss")
 */
public class CertResult extends SignetBaseResult {
    private String userName;
    private String subject;
    private String issuer;
    private String certSN;
    private String startTime;
    private String endTime;

    public CertResult() {
    }

    public CertResult(X509CertificateHolder cert) {
        // The formatter uses the device's default time zone, so the same certificate can print
        // different times on devices set to different zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        RDN[] cn = cert.getSubject().getRDNs(BCStyle.CN);
        // Only the first CN value is taken, and a subject without any CN yields an empty name
        // instead of an exception.
        userName = cn.length == 0 ? "" : IETFUtils.valueToString(cn[0].getFirst().getValue());
        subject = cert.getSubject().toString();
        issuer = cert.getIssuer().toString();
        // The serial is stored as upper-case hex, so 255 becomes "FF"; Locale.ROOT keeps the
        // upper-casing independent of the device language.
        certSN = cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT);
        startTime = format.format(cert.getNotBefore());
        endTime = format.format(cert.getNotAfter());
    }
}
