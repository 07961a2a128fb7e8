package uts.sdk.modules.liang2uvSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 请求结果类
 */
 open class RequestResult (
     @JsonNotNull open var code: Number,
     open var data: Any? = null,
     open var msg: String? = null,
) : UTSObject() { }
