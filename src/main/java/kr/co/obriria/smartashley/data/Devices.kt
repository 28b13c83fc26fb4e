/*
 * Turns a JSON object into a main group string plus a list of IkeySubGroup, each of which parses
 * its own nested key entries. Fields whose keys are absent keep their earlier values.
 */
package kr.co.obriria.smartashley.data

import java.util.ArrayList

import org.json.JSONObject

class Devices {
    var iKeyMainGroupInfo = ""
    var iKeyGroupInfo: ArrayList<IkeySubGroup>

    init {
        iKeyGroupInfo = ArrayList()
    }

    fun setJSONObject(jsonObject: JSONObject?) {
        if (jsonObject == null) return
        try {
            if (jsonObject.has("iKeyMainGroupInfo")){
                iKeyMainGroupInfo = jsonObject.optString("iKeyMainGroupInfo","")
            }
            if (jsonObject.has("iKeyGroupInfo")) {
                // The list is replaced rather than appended to, so calling this again with the key
                // drops earlier subgroups.
                iKeyGroupInfo = ArrayList()
                val jsonArray = jsonObject.getJSONArray("iKeyGroupInfo")
                for (i in 0 until jsonArray.length()) {
                    val subGroupObject = jsonArray.getJSONObject(i)
                    val subGroup = IkeySubGroup()
                    subGroup.setJSONObject(subGroupObject)
                    iKeyGroupInfo.add(subGroup)
                }
            }
        } catch (e: Exception) {
            // A non-array value or a non-object element throws. Parsing then stops, but subgroups
            // added before the failure stay in the new list.
            e.printStackTrace()
        }
    }
}
