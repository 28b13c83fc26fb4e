/*
 * Reads missing or JSON-null string fields as an empty string, where plain JSONObject returns the
 * text null for an explicit null.
 */
package kr.co.obriria.smartashley.reference

import org.json.JSONObject

class ExtentionJSONObject: JSONObject {

    constructor(jsonString: String) : super(jsonString)

    override fun optString(name: String?): String {
        return if (super.isNull(name)) {
            ""
        }else{
            return super.optString(name)
        }
    }
}
