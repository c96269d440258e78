/*
 * Builds a minimal self-signed X.509 v3 certificate by assembling DER bytes by hand and signing
 * them with the key pair's private key. generateSelfSigned builds the TBSCertificate from small
 * DER builders, each of which ends in derTag to emit tag, length and content. It then signs those
 * exact bytes, wraps TBS, algorithm and signature in an outer SEQUENCE, and parses the result with
 * the platform CertificateFactory. The object holds no state besides two constant OID bodies.
 */
package org.miritix.privilege

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 纯 Kotlin 实现的 DER 编码器，用于构造最小 X.509v3 自签名证书、
 * 并使用 SHA256withRSA 签名。
 *
 * 仅依赖 Android 框架内置的 java.security、java.math、java.text API。
 */
object AdbX509Cert {

    /**
     * Holds only the OID body; derOid adds the tag and length, and the resulting algorithm
     * SEQUENCE appears twice, inside the TBS and after it.
     */
    private val OID_SHA256_WITH_RSA = byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x0b)
    private val OID_COMMON_NAME = byteArrayOf(0x55, 0x04, 0x03)

    /**
     * 生成一个包含 [commonName] 的自签名证书，使用给定的 RSA [keyPair] 签名。
     * 有效期从昨天到 +10 年。
     */
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        CertificateException::class,
    )
    fun generateSelfSigned(keyPair: KeyPair, commonName: String = "miritix"): X509Certificate {
        val now = System.currentTimeMillis()
        // The start is one day before now, and the end is 10 × 365 days of milliseconds with leap
        // days not counted.
        val startDate = Date(now - 86_400_000L)
        val endDate = Date(now + 10L * 365 * 86_400_000L)

        // ---------- TBSCertificate ----------
        val version = derExplicit(0, derInteger(BigInteger.valueOf(2))) // v3
        // Masking clears bit 63, so the serial INTEGER is never negative whatever the clock
        // returns.
        val serial = derInteger(BigInteger.valueOf(now and 0x7FFF_FFFF_FFFF_FFFFL))
        val signatureAlgorithm = derSequence(derOid(OID_SHA256_WITH_RSA), derNull())
        val issuer = derName(commonName)
        val validity = derSequence(derUtcTime(startDate), derUtcTime(endDate))
        val subject = issuer
        // Key.getEncoded on an RSA public key returns a DER SubjectPublicKeyInfo, so it is spliced
        // in without further wrapping.
        val subjectPublicKeyInfo = keyPair.public.encoded

        // The signature covers exactly these bytes, including the outer tag and length, so nothing
        // may be re-encoded after signing.
        val tbsCertificate = derSequence(
            version,
            serial,
            signatureAlgorithm,
            issuer,
            validity,
            subject,
            subjectPublicKeyInfo,
        )

        // ---------- 签名 ----------
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(keyPair.private)
            update(tbsCertificate)
        }.sign()

        // ---------- Certificate ----------
        val certBytes = derSequence(
            tbsCertificate,
            signatureAlgorithm,
            derBitString(signature),
        )

        // Re-parsing through the platform factory turns any encoding mistake into a
        // CertificateException rather than a malformed object.
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certBytes)) as X509Certificate
    }

    // ---- distinguished name ----
    // Name = SEQUENCE { RelativeDistinguishedName } ; one CN attribute
    private fun derName(cn: String): ByteArray {
        // 0x31 is the SET tag: the RelativeDistinguishedName is a SET holding one SEQUENCE of CN
        // OID and UTF8String value.
        val rdn = derTag(0x31, derSequence(derOid(OID_COMMON_NAME), derUtf8String(cn)))
        return derSequence(rdn)
    }

    // ================================================================
    //  DER 原语
    // ================================================================

    private fun derSequence(vararg parts: ByteArray): ByteArray {
        // Parts are concatenated in argument order without checks, so each must already be a
        // complete TLV.
        val inner = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()
        return derTag(0x30, inner)
    }

    /** 以显式 context-specific tag [n] 包装内容（构造型，+0xa0） */
    private fun derExplicit(tagNum: Int, content: ByteArray): ByteArray {
        return derTag(0xa0 or tagNum, content)
    }

    private fun derInteger(v: BigInteger): ByteArray {
        // BigInteger.toByteArray gives the minimal two's-complement form and adds a leading 0x00
        // when the top bit is set, so 128 encodes as 02 02 00 80.
        return derTag(0x02, v.toByteArray())
    }

    private fun derOid(oidBytes: ByteArray): ByteArray {
        return derTag(0x06, oidBytes)
    }

    private fun derNull(): ByteArray {
        return derTag(0x05, byteArrayOf())
    }

    private fun derUtf8String(s: String): ByteArray {
        return derTag(0x0c, s.toByteArray(Charsets.UTF_8))
    }

    /** BIT STRING，前置 1 字节 0x00（unused-bits=0） */
    private fun derBitString(bytes: ByteArray): ByteArray {
        // For a 256-byte signature the content becomes 257 bytes, which derTag encodes as 03 82 01
        // 01.
        val padded = ByteArray(bytes.size + 1)
        padded[0] = 0
        System.arraycopy(bytes, 0, padded, 1, bytes.size)
        return derTag(0x03, padded)
    }

    /** YYMMDDHHMMSSZ（UTCTime，要求两位年份，50-99 => 19xx，0-49 => 20xx） */
    private fun derUtcTime(date: Date): ByteArray {
        // A new formatter is created on each call, so no SimpleDateFormat is shared between
        // threads. Locale.US keeps the digits ASCII, and the UTC zone matches the literal Z.
        val fmt = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return derTag(0x17, fmt.format(date).toByteArray(Charsets.US_ASCII))
    }

    // DER TLV：标签 + 定长长度（短格式或 0x81/0x82/0x83 长格式）+ 内容
    private fun derTag(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        val len = content.size
        // Lengths 0–127 use the short form; larger ones use 0x81–0x83 followed by 1–3 big-endian
        // bytes, so 200 becomes 81 C8 and 300 becomes 82 01 2C.
        if (len < 128) {
            out.write(len)
        } else if (len < 256) {
            out.write(0x81)
            out.write(len)
        } else if (len < 65536) {
            out.write(0x82)
            out.write((len ushr 8) and 0xff)
            out.write(len and 0xff)
        } else {
            out.write(0x83)
            out.write((len ushr 16) and 0xff)
            out.write((len ushr 8) and 0xff)
            out.write(len and 0xff)
        }
        out.write(content)
        return out.toByteArray()
    }
}
