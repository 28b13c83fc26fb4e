package kr.co.obriria.smartashley.structure

/**
 * One log entry from the server's log list; every field is nullable and starts null.
 */
class LogVoResponse {
    var serialno: String? = null
    var devicename: String? = null
    var eventdt: String? = null
    var action: String? = null
    /**
     * Text as the server sends it. It stays null when missing, so check it before use.
     */
    var result: String? = null
    var username: String? = null
    var email: String? = null
}
