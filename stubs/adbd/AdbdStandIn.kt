/*
 * Stand-in for adbd, the phone's own ADB daemon (a device program that does not exist here). It
 * listens on a loopback port and speaks the ADB wire protocol that LocalAdbClient talks to it:
 * CNXN, then either STLS and a TLS 1.3 upgrade that requires a client certificate (wireless
 * debugging, tls = true) or AUTH (a token whose PKCS#1 SHA-1 signature it checks, then an offered
 * public key in adb's format). It accepts only RSA public keys it was told to trust, or a key the
 * run or test confirms through confirmKey (the "allow debugging" dialog / pairing). After CNXN it
 * answers OPEN "shell:<command>" with OKAY and hands the command to onShell, which plays the
 * shell and app_process; onShell's output goes back as WRTE, then CLSE. Other services get CLSE.
 */
package org.miritix.stubs.adbd

import java.io.Closeable
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Principal
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.miritix.privilege.AdbX509Cert

class AdbdStandIn(
    private val tls: Boolean,
    trusted: Collection<RSAPublicKey> = emptyList(),
    private val confirmKey: (RSAPublicKey) -> Boolean = { false },
    listenPort: Int = 0,
    private val onShell: (String) -> String = { "" },
) : Closeable {
    private val trustedKeys = CopyOnWriteArrayList(trusted)
    private val server = ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress())
    private val random = SecureRandom()

    /** The loopback port adbd listens on: listenPort, or one the system chose for 0. */
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "adbd-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "adbd-stand-in-conn") {
                    runCatching { serve(socket) }
                    runCatching { socket.close() }
                }
            }
        }
    }

    override fun close() = server.close()

    private fun accept(key: RSAPublicKey): Boolean {
        if (trustedKeys.any { it.modulus == key.modulus && it.publicExponent == key.publicExponent }) return true
        return confirmKey(key).also { if (it) trustedKeys += key }
    }

    private fun serve(raw: Socket) {
        raw.soTimeout = 15_000
        var wire = Wire(raw)
        if (wire.read().command != A_CNXN) return
        if (tls) {
            wire.write(A_STLS, A_STLS_VERSION, 0)
            if (wire.read().command != A_STLS) return
            val ssl = tlsContext().socketFactory.createSocket(raw, "127.0.0.1", raw.port, true) as SSLSocket
            ssl.useClientMode = false
            ssl.needClientAuth = true
            ssl.startHandshake()
            wire = Wire(ssl)
        } else if (!authenticate(wire)) {
            return
        }
        wire.write(A_CNXN, A_VERSION, MAX_PAYLOAD, "device::ro.product.name=adbd-stand-in;\u0000".toByteArray())
        while (true) {
            val msg = wire.read()
            if (msg.command != A_OPEN) continue
            val service = String(msg.data, Charsets.UTF_8).trimEnd('\u0000')
            if (!service.startsWith("shell:")) {
                wire.write(A_CLSE, 0, msg.arg0)
                continue
            }
            wire.write(A_OKAY, REMOTE_ID, msg.arg0)
            val output = onShell(service.removePrefix("shell:"))
            if (output.isNotEmpty()) {
                wire.write(A_WRTE, REMOTE_ID, msg.arg0, output.toByteArray(Charsets.UTF_8))
                while (wire.read().command != A_OKAY) Unit
            }
            wire.write(A_CLSE, REMOTE_ID, msg.arg0)
        }
    }

    /** AUTH: a signed token from a trusted key, or an offered public key that [accept] takes. */
    private fun authenticate(wire: Wire): Boolean {
        var token = ByteArray(20).also { random.nextBytes(it) }
        wire.write(A_AUTH, AUTH_TOKEN, 0, token)
        while (true) {
            val msg = wire.read()
            if (msg.command != A_AUTH) return false
            when (msg.arg0) {
                AUTH_SIGNATURE -> {
                    if (trustedKeys.any { verify(it, token, msg.data) }) return true
                    token = ByteArray(20).also { random.nextBytes(it) }
                    wire.write(A_AUTH, AUTH_TOKEN, 0, token)
                }
                AUTH_RSAPUBLICKEY -> return decodeAdbKey(msg.data)?.let { accept(it) } ?: false
                else -> return false
            }
        }
    }

    /** RSA_verify(NID_sha1) on the raw token: s^e mod n must be 00 01 FF..FF 00 DigestInfo(SHA-1) token. */
    private fun verify(key: RSAPublicKey, token: ByteArray, signature: ByteArray): Boolean {
        val k = (key.modulus.bitLength() + 7) / 8
        if (signature.size != k) return false
        val em = BigInteger(1, signature).modPow(key.publicExponent, key.modulus)
        val t = SHA1_DIGEST_INFO + token
        val expected = ByteArray(k) { 0xff.toByte() }
        expected[0] = 0
        expected[1] = 1
        expected[k - t.size - 1] = 0
        t.copyInto(expected, k - t.size)
        return em == BigInteger(1, expected)
    }

    /**
     * adb's public key: Base64 of the little-endian struct { words, n0inv, n, rr, e } then " name\0".
     * n0inv and rr are checked too, since older adbd computes with them.
     */
    private fun decodeAdbKey(data: ByteArray): RSAPublicKey? = runCatching {
        val text = String(data, Charsets.UTF_8).trimEnd('\u0000').substringBefore(' ')
        val buf = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN)
        val bytes = buf.int * 4
        val n0inv = buf.int
        fun number() = BigInteger(1, ByteArray(bytes).also { buf.get(it) }.reversedArray())
        val n = number()
        val rr = number()
        val e = BigInteger.valueOf(buf.int.toLong())
        val r32 = BigInteger.ONE.shiftLeft(32)
        check(BigInteger.valueOf(n0inv.toLong()).multiply(n).add(BigInteger.ONE).mod(r32) == BigInteger.ZERO)
        check(rr == BigInteger.ONE.shiftLeft(bytes * 16).mod(n))
        KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, e)) as RSAPublicKey
    }.getOrNull()

    /** adbd's own self-signed certificate; the client's certificate must carry an accepted key. */
    private fun tlsContext(): SSLContext {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val chain = arrayOf(AdbX509Cert.generateSelfSigned(keys, "adbd"))
        val keyManager = object : X509ExtendedKeyManager() {
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("adbd")
            override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = "adbd"
            override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = "adbd"
            override fun getCertificateChain(alias: String?) = chain
            override fun getPrivateKey(alias: String?) = keys.private
        }
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String?) {
                val key = chain.firstOrNull()?.publicKey as? RSAPublicKey
                if (key == null || !accept(key)) throw CertificateException("adbd: client key is not trusted")
            }
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        return SSLContext.getInstance("TLSv1.3").apply { init(arrayOf(keyManager), arrayOf(trustManager), null) }
    }

    private class Message(val command: Int, val arg0: Int, val data: ByteArray)

    private class Wire(socket: Socket) {
        private val input = DataInputStream(socket.getInputStream())
        private val output = socket.getOutputStream()

        fun write(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
            output.write(header.array() + data)
            output.flush()
        }

        fun read(): Message {
            val buf = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            val command = buf.int
            val arg0 = buf.int
            buf.int
            val data = ByteArray(buf.int).also { input.readFully(it) }
            check(buf.int == data.sumOf { it.toInt() and 0xff } && buf.int == command.inv()) { "bad ADB header" }
            return Message(command, arg0, data)
        }
    }

    private companion object {
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val A_STLS = 0x534c5453
        const val A_VERSION = 0x01000001
        const val A_STLS_VERSION = 0x01000000
        const val MAX_PAYLOAD = 256 * 1024
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        const val REMOTE_ID = 1000
        val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )
    }
}
