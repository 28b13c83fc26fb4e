/*
 * One display row with an indent depth, two strings, an attached IKeyInfo that defaults to an
 * empty one, and child rows that stay null until set.
 */
package kr.co.obriria.smartashley.data

import java.util.ArrayList

class ListItem {
    var depth = 0 // 들여쓰기 개수
    var text = ""
    var des = ""
    var deviceVo : IKeyInfo = IKeyInfo()
    var invisibleChildren: ArrayList<ListItem>? = null

    constructor()
    constructor(depth: Int, text: String) {
        this.depth = depth
        this.text = text
    }

    constructor(depth: Int, text: String,iKeyInfo : IKeyInfo) {
        this.depth = depth
        this.text = text
        this.deviceVo = iKeyInfo
    }
}
