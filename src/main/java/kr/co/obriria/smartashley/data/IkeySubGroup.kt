package kr.co.obriria.smartashley.data

import java.util.ArrayList

import org.json.JSONObject

class IkeySubGroup(
    var iKeyGroupInfo: String = "",
    var iKeyInfos: ArrayList<IKeyInfo> = ArrayList()) {

    /**
     * Same rules as Devices: present keys replace, absent keys keep old values.
     */
    fun setJSONObject(`object`: JSONObject?) {
        if (`object` == null) return
        try {
            if (`object`.has("iKeyGroupInfo")) {
                iKeyGroupInfo = `object`.optString("iKeyGroupInfo","")
            }
            if (`object`.has("iKeyInfo")) {
                // The list is replaced, not appended to, so callers holding the old list reference
                // keep the old entries.
                iKeyInfos = ArrayList()
                val jsonArray = `object`.getJSONArray("iKeyInfo")
                for (i in 0 until jsonArray.length()) {
                    val object1 = jsonArray.getJSONObject(i)
                    val vo = IKeyInfo()
                    vo.setJSONObject(object1)
                    iKeyInfos.add(vo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getiKeyGroupInfo(): String {
        return iKeyGroupInfo
    }

    fun setiKeyGroupInfo(iKeyGroupInfo: String) {
        this.iKeyGroupInfo = iKeyGroupInfo
    }

    fun getiKeyInfo(): ArrayList<IKeyInfo> {
        return iKeyInfos
    }

    fun setiKeyInfo(iKeyInfo: ArrayList<IKeyInfo>) {
        iKeyInfos = iKeyInfo
    }
}
