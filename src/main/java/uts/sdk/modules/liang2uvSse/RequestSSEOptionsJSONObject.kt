package uts.sdk.modules.liang2uvSse

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * 配置SSE请求参数
 */
open class RequestSSEOptionsJSONObject : UTSJSONObject() {
    /**
     * 请求的地址
     */
    open lateinit var url: String

    /**
     * 请求方法
     */
    open lateinit var method: String

    /**
     * 请求体
     */
    open var body: UTSJSONObject? = null

    /**
     * 请求头
     */
    open var headers: UTSJSONObject? = null

    /**
     * 成功的回调
     */
    open lateinit var success: UTSCallback

    /**
     * 失败的回调
     */
    open var fail: UTSCallback? = null

    /**
     * 完成的回调
     */
    open var complete: UTSCallback? = null
}
