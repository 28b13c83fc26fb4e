/*
 * Holds six nullable, mutable text fields describing one device, and implements Serializable.
 */
package kr.co.obriria.smartashley.structure

import java.io.Serializable

class DeviceVo(
    var doorlockcd: String?,
    var serialno: String?,
    var blename: String?,
    var authority: String?,
    var devicename: String?,
    var regdt: String?
) : Serializable{

}
