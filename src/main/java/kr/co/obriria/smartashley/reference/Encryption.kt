/*
 * Derives key material: makeSHA1 packs two one-byte random values into a two-byte array for the
 * native getSha1Key, and makeAES256 encrypts data with AES under a key zero-padded to 32 bytes.
 */
package kr.co.obriria.smartashley.reference

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class Encryption {

    fun makeSHA1(mobileRandomKey: Byte, deviceRandomKey: Byte): ByteArray {
        val randomKeys: ByteArray
        randomKeys = ByteArray(2)
        randomKeys[0] = mobileRandomKey
        randomKeys[1] = deviceRandomKey
        return getSha1Key(randomKeys)
    }

    /**
     * secretKey may be at most 32 bytes; a shorter one, say 16 bytes, leaves bytes 16 to 31 zero.
     * Any failure, including a longer key, is logged and yields an empty array instead of
     * throwing.
     */
    fun makeAES256(secretKey: ByteArray, extraData: ByteArray): ByteArray {
        try {
            var mSecretKey = ByteArray(32)
            val ivBytes = ByteArray(16)
            for (i in 0..mSecretKey.size - 1) {
                mSecretKey[i] = 0
            }
            System.arraycopy(secretKey, 0, mSecretKey, 0, secretKey.size)

            val keySpec = SecretKeySpec(mSecretKey, "AES")
            System.arraycopy(mSecretKey, 0, ivBytes, 0, ivBytes.size)

            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            return cipher.doFinal(extraData)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ByteArray(0)
    }

    external fun getSha1Key(randomVal: ByteArray): ByteArray

    /**
     * Runs when Encryption is first loaded, so the native library is present before getSha1Key can
     * be called.
     */
    companion object {
        init {
            System.loadLibrary("encryption-lib")
        }
    }

}
