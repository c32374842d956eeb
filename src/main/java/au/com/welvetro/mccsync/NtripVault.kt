package au.com.welvetro.mccsync

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * The caster login, sealed with AES-GCM under a key kept inside the Android
 * Keystore, in one file under noBackupFilesDir.
 */
object NtripVault {

    private const val ALIAS = "helm_ntrip_v1"
    private const val FILE = "ntrip.bin"

    /**
     * Holds the application context only, so no Activity is kept alive by this object.
     */
    @Volatile private var app: Context? = null

    fun init(c: Context) { app = c.applicationContext }

    private fun file(c: Context) = File(c.noBackupFilesDir, FILE)

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun key(create: Boolean): SecretKey? {
        (keyStore().getKey(ALIAS, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // This tries a StrongBox-backed key first. If generating it throws, the same key without
        // StrongBox is made instead.
        return try { gen.init(keySpec(strongBox = true)); gen.generateKey() }
        catch (e: Throwable) { gen.init(keySpec(strongBox = false)); gen.generateKey() }
    }

    private fun keySpec(strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .also { if (strongBox && Build.VERSION.SDK_INT >= 28) it.setIsStrongBoxBacked(true) }
            .build()

    /**
     * This only checks that the file exists. It does not check that it still decrypts.
     */
    fun saved(c: Context): Boolean = file(c).exists()

    // A readable label for the saved login, in its own file so reading it
    // never has to touch the Keystore.
    private fun labelFile(c: Context) = File(c.noBackupFilesDir, "ntrip.label")

    fun label(c: Context): String? = runCatching {
        labelFile(c).takeIf { it.exists() }?.readText()?.takeIf(String::isNotBlank)
    }.getOrNull()

    // True when a link was set before and the new one differs from it.
    fun linkChangesBusiness(previousUrl: String?, nextUrl: String): Boolean =
        !previousUrl.isNullOrBlank() && previousUrl != nextUrl

    fun save(c: Context, l: NtripLogin): Boolean = runCatching {
        val k = key(true)!!
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, k)
        val pt = JSONObject()
            .put("h", l.host).put("p", l.port).put("m", l.mount)
            .put("u", l.user).put("w", l.password)
            .toString().toByteArray(Charsets.UTF_8)
        val ct = cipher.doFinal(pt)
        pt.fill(0)
        val iv = cipher.iv
        // File layout is one byte holding the IV length, then the IV, then the ciphertext with its
        // tag. For example, a 12-byte IV gives byte 0 = 12, the IV in bytes 1 to 12, and the
        // ciphertext from byte 13.
        val bytes = ByteArrayOutputStream().run { write(iv.size); write(iv); write(ct); toByteArray() }
        // Atomically: a crash mid-write must leave the old link, not no link.
        val tmp = File(file(c).parentFile, "ntrip.bin.tmp")
        tmp.writeBytes(bytes)
        // When the rename fails, the old file stays in place and the temp file is removed.
        if (!tmp.renameTo(file(c))) { tmp.delete(); return false }
        // A damaged hint must not turn a saved secret into a failed save.
        runCatching { labelFile(c).writeText(l.shown()) }
        true
    }.getOrDefault(false)

    // Every failure reads as none.
    fun load(c: Context): NtripLogin? = runCatching {
        val data = file(c).readBytes()
        // Masking reads the signed byte as 0 to 255.
        val ivLen = data[0].toInt() and 0xff
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // key(false) is used so a missing key fails the load instead of creating a new key that
        // could never open this file.
        cipher.init(Cipher.DECRYPT_MODE, key(false)!!, GCMParameterSpec(128, data, 1, ivLen))
        val plain = cipher.doFinal(data, 1 + ivLen, data.size - 1 - ivLen)
        val o = JSONObject(String(plain, Charsets.UTF_8))
        plain.fill(0)
        NtripLogin(o.getString("h"), o.getInt("p"), o.getString("m"), o.getString("u"), o.getString("w"))
    }.getOrNull()

    fun forget(c: Context) {
        runCatching { file(c).delete() }
        runCatching { File(c.noBackupFilesDir, "ntrip.bin.tmp").delete() }
        runCatching { labelFile(c).delete() }
        // Once the key is gone, any leftover ciphertext can't be read. The next save makes a new
        // key.
        runCatching { keyStore().deleteEntry(ALIAS) }
        // Stop the aircraft's network RTK corrections.
        runCatching { (c.applicationContext as? App)?.aircraft?.clearNetworkRtk() }
    }

    // Bumped by each forgetAll().
    @Volatile var forgetAllCount: Int = 0
        private set

    // Forgets the saved login through the context given to init().
    fun forgetAll() {
        // The count goes up even when init() was never called and nothing is forgotten.
        forgetAllCount++
        app?.let(::forget)
    }
}
