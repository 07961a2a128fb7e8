package uts.sdk.modules.liang2uvSse

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * 请求 sse 接口参数
 */
 open class RequestSSEOptions (
     /**
     * 请求地址。
     */
    @JsonNotNull open var url: String,
    /**
     * 请求方法。
     */
    @JsonNotNull open var method: String,
    /**
     * 请求的参数。 Map<String, Any>
     */
    open var body: UTSJSONObject? = null,
    /**
     * 请求的header。 Map<String, String>
     */
    open var headers: UTSJSONObject? = null,
    /**
     * 接口调用成功的回调函数
     */
    open var success: (res: RequestResult) -> Unit,
    /**
     * 接口调用失败的回调函数
     */
    open var fail: ((errorMsg: RequestResult) -> Unit)? = null,
    /**
     * 接口调用结束的回调函数（调用成功、失败都会执行）。 requestId 请求id
     */
    open var complete: ((requestId: String) -> Unit)? = null,
) : UTSObject() { }
