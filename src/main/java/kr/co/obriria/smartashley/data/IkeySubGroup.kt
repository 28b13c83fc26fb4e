/*
 * Parses one group: a string under "iKeyGroupInfo" and a list of IKeyInfo built from the
 * "iKeyInfo" array. Devices calls this once per array element. The accessor methods read and write
 * the same two properties.
 */
package kr.co.obriria.smartashley.data

import java.util.ArrayList

import org.json.JSONObject

class IkeySubGroup(
    var iKeyGroupInfo: String = "",
    var iKeyInfos: ArrayList<IKeyInfo> = ArrayList()) {

    fun setJSONObject(jsonObject: JSONObject?) {
        if (jsonObject == null) return
        try {
            // Here this key holds a string, while in Devices the same key name holds an array of
            // groups.
            if (jsonObject.has("iKeyGroupInfo")) {
                iKeyGroupInfo = jsonObject.optString("iKeyGroupInfo","")
            }
            if (jsonObject.has("iKeyInfo")) {
                iKeyInfos = ArrayList()
                val jsonArray = jsonObject.getJSONArray("iKeyInfo")
                for (i in 0 until jsonArray.length()) {
                    val keyInfoObject = jsonArray.getJSONObject(i)
                    val vo = IKeyInfo()
                    vo.setJSONObject(keyInfoObject)
                    iKeyInfos.add(vo)
                }
            }
        } catch (e: Exception) {
            // Entries parsed before a failing element stay in the list.
            e.printStackTrace()
        }
    }

    fun getiKeyGroupInfo(): String {
        return iKeyGroupInfo
    }

    fun setiKeyGroupInfo(iKeyGroupInfo: String) {
        this.iKeyGroupInfo = iKeyGroupInfo
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this group.
     */
    fun getiKeyInfo(): ArrayList<IKeyInfo> {
        return iKeyInfos
    }

    fun setiKeyInfo(iKeyInfo: ArrayList<IKeyInfo>) {
        iKeyInfos = iKeyInfo
    }
}
