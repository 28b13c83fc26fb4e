package kr.co.obriria.smartashley.structure

/**
 * Every field is a non-null String, so callers must supply all five values.
 */
class MobileKeyVo (var keyno:String, var email:String, var username:String, var bvaliddt:String, var evaliddt:String) {

}
