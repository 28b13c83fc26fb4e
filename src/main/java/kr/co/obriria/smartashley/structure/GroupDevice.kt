/*
 * Pairs a group name with a list of DeviceVo; the empty constructor yields an empty name and list.
 */
package kr.co.obriria.smartashley.structure

import java.util.ArrayList

class GroupDevice {
    var groupName:String= ""
    var deviceVos= ArrayList<DeviceVo>()
    constructor() {}
    /**
     * Keeps the passed list itself, so later changes to that list show in this group.
     */
    constructor(groupName: String, deviceVos: ArrayList<DeviceVo>) {
        this.groupName = groupName
        this.deviceVos = deviceVos
    }



}
