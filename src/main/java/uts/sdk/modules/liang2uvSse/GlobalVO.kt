/*
 * Holds a running stream request's callbacks, reader thread and connection, so a stop call can
 * clear, disconnect and join them.
 */
package uts.sdk.modules.liang2uvSse

import io.dcloud.uts.UTSObject

open class GlobalVO (
    open var successCallback: ((result: RequestResult) -> Unit)? = null,
    open var failCallback: ((errorMsg: RequestResult) -> Unit)? = null,
    open var completeCallback: ((requestId: String) -> Unit)? = null,
    open var runThread: Thread? = null,
    open var connection: java.net.HttpURLConnection? = null,
) : UTSObject() { }
