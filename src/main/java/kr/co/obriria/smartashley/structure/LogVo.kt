package kr.co.obriria.smartashley.structure

/**
 * One open attempt kept on the phone until it is sent to the server; eventdt is GMT
 * yyyyMMddHHmmss and result is "0" for success, "-1" otherwise.
 */
class LogVo {
    var blename: String? = null
    var email: String? = null
    var eventdt: String? = null
    var action: String? = null
    /**
     * Kept as text, so compare it with "0", not with a number.
     */
    var result: String? = null
}
