/*
 * Holds one key entry as plain strings, all empty until setJSONObject fills them. Each field is
 * assigned only when its key is present in the object, so missing keys leave earlier values in
 * place. Repeated calls can therefore merge several partial objects into one entry.
 */
package kr.co.obriria.smartashley.data

import org.json.JSONObject

class IKeyInfo {
    var errorCode = ""
    var errorMsg = ""
    var doorlockcd = ""
    var serialno = ""
    var blename = ""
    var regdt = ""
    var devicename = ""
    var authority = ""
    var devicegroup = ""
    var devicegroupsub = ""

    fun setJSONObject(jsonObject: JSONObject?) {
        // A null object leaves every field unchanged.
        if (jsonObject == null) return
        if (jsonObject.has("errorCode")) {
            // optString coerces non-string values, so a numeric errorCode of 3 is stored as "3".
            errorCode = jsonObject.optString("errorCode")
        }
        if (jsonObject.has("errorMsg")) {
            errorMsg = jsonObject.optString("errorMsg")
        }
        if (jsonObject.has("doorlockcd")) {
            doorlockcd = jsonObject.optString("doorlockcd")
        }
        if (jsonObject.has("serialno")) {
            serialno = jsonObject.optString("serialno")
        }
        if (jsonObject.has("blename")) {
            blename = jsonObject.optString("blename")
        }
        if (jsonObject.has("regdt")) {
            regdt = jsonObject.optString("regdt")
        }
        if (jsonObject.has("devicename")) {
            devicename = jsonObject.optString("devicename")
        }
        if (jsonObject.has("authority")) {
            authority = jsonObject.optString("authority")
        }
        if (jsonObject.has("devicegroup")) {
            devicegroup = jsonObject.optString("devicegroup")
        }
        if (jsonObject.has("devicegroupsub")) {
            devicegroupsub = jsonObject.optString("devicegroupsub")
        }
    }
}
