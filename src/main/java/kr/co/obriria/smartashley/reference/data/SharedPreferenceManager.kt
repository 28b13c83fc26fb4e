/*
 * Stores sign-in state, tokens and key material in the private preference file YASUDA and app-wide
 * settings in YASUDACOMMON. Most getters open the file and read a single key with a fixed default,
 * and every setter writes one key with commit, so the value is on disk when the call returns.
 * removeAll wipes YASUDA except the direct key and leaves YASUDACOMMON alone, so settings survive
 * sign-out. DataBaseModel.getInstance keeps one shared instance per process.
 */
package kr.co.obriria.smartashley.reference.data

import android.content.Context
import android.util.Base64
import java.security.SecureRandom

class SharedPreferenceManager(internal var mContext: Context) {
    /**
     * Counts as signed in when both email and userno are stored; any stored value, even an empty
     * string, satisfies the check.
     */
    fun isLogin(): Boolean =
        if (getEmail() != null && getUserno() != null) {
            true
        } else false

    /**
     * Creates the key on first use and reads it back through the same path, so every later call
     * returns the same 32 bytes.
     */
    fun getDirectKey(): ByteArray {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        if(pref.getString("directkey", null) == null){
            // Random, so that nothing known about the phone rebuilds it; removeAll keeps it.
            val mDirectKey = ByteArray(32)
            SecureRandom().nextBytes(mDirectKey)
            setDirectKey(mDirectKey)
        }

        return Base64.decode(pref.getString("directkey", null), Base64.DEFAULT)
    }

    /**
     * Private so the stored direct key only ever comes from the random bytes made in getDirectKey;
     * Base64.DEFAULT appends a line break, which decode accepts.
     */
    private fun setDirectKey(directkey: ByteArray) {
        val encodedString = Base64.encodeToString(directkey, Base64.DEFAULT)
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("directkey", encodedString)
        editor.commit()
    }

    /**
     * Has no default: it relies on setSecretKey having stored a value since the last removeAll,
     * which clears this key.
     */
    fun getSecretKey(): ByteArray {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        return Base64.decode(pref.getString("secretKey", null), Base64.DEFAULT)
    }

    fun setSecretKey(secretKey: ByteArray) {
        val encodedString = Base64.encodeToString(secretKey, Base64.DEFAULT)
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("secretKey", encodedString)
        editor.commit()
    }

    fun getDeviceKey(): String? {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        return pref.getString("devicekey", null)
    }

    /**
     * Passing null removes the entry, so getDeviceKey returns null again; the same holds for the
     * other nullable string setters.
     */
    fun setDeviceKey(devicekey: String?) {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("devicekey", devicekey)
        editor.commit()
    }

    fun getUserno(): String? {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        return pref.getString("userno", null)
    }

    fun setUserno(userno: String?) {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("userno", userno)
        editor.commit()
    }

    fun getRefreshtoken(): String? {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        return pref.getString("refreshtoken", null)
    }

    fun setRefreshtoken(refreshtoken: String?) {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("refreshtoken", refreshtoken)
        editor.commit()
    }

    fun getEmail(): String? {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        return pref.getString("email", null)
    }

    fun setEmail(email: String?) {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("email", email)
        editor.commit()
    }

    fun getPassword(): String? {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        return pref.getString("password", null)
    }

    fun setPassword(password: String?) {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("password", password)
        editor.commit()
    }

    /**
     * Also drops the secret key, tokens and stored credentials. If no direct key was ever created,
     * writing null leaves it absent and the next getDirectKey makes a fresh one.
     */
    fun removeAll() {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        // The D-key stays: the locks that enrolled it still know this phone by it.
        val directkey = pref.getString("directkey", null)
        val editor = pref.edit()
        editor.clear()
        editor.putString("directkey", directkey)
        editor.commit()
    }

    fun setAccessToken(accessToken: String) {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("accessToken", accessToken)
        editor.commit()
    }

    fun getaccessToken(): String? {
        val pref = mContext.getSharedPreferences("YASUDA", Context.MODE_PRIVATE)
        return pref.getString("accessToken", null)
    }

    /**
     * Test mode is off until it is set or toggled by changeMode.
     */
    fun isTestMode(): Boolean {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        return pref.getBoolean("isTestMode", false)
    }

    fun setTestMode(testmode: Boolean) {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("isTestMode", testmode)
        editor.commit()
    }

    fun getServerUrl(): String? {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        return pref.getString("serverUrl", null)
    }

    fun setServerUrl(serverUrl: String?) {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("serverUrl", serverUrl)
        editor.commit()
    }

    /**
     * Flips the stored flag, for example from false to true on first use, since an unset flag
     * reads as false.
     */
    fun changeMode() {
        setTestMode(!isTestMode())
    }

    fun setTouchID(hastouchid: Boolean) {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("useTouchID", hastouchid)
        editor.commit()
    }

    fun useTouchID(): Boolean {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        return pref.getBoolean("useTouchID", false)
    }

    /**
     * Shares its name with the Float setShake below but writes a different key, useShake, which
     * useShake() reads.
     */
    fun setShake(useShake: Boolean) {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("useShake", useShake)
        editor.commit()
    }

    fun useShake(): Boolean {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        return pref.getBoolean("useShake", false)
    }

    fun setShake(shake: Float) {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putFloat("shake", shake)
        editor.commit()
    }

    /**
     * Returns 25.0 until setShake(Float) has stored a value.
     */
    fun getShake(): Float {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        return pref.getFloat("shake", 25.0f)
    }

    /**
     * Defaults to false, like every boolean setting in YASUDACOMMON.
     */
    fun isExpiredCheck(): Boolean {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        return pref.getBoolean("isExpiredCheck", false)
    }

    fun setExpiredCheck(isExpiredCheck: Boolean) {
        val pref = mContext.getSharedPreferences("YASUDACOMMON", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("isExpiredCheck", isExpiredCheck)
        editor.commit()
    }
}
