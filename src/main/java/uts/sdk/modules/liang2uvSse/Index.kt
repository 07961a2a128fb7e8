/*
 * Runs a streaming HTTP request and passes each response line to callbacks under a generated
 * request id. RequestSSE sets up the connection, writes an optional JSON body and reads the
 * status. A 200 response is read on a new thread; any other outcome calls fail and then complete
 * on the calling thread. The module-level map links each id to its callbacks, thread and
 * connection: the reader thread looks callbacks up there as it uses them, and RequestStop empties
 * and removes the entry.
 */
package uts.sdk.modules.liang2uvSse

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.or
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase

import java.io.IOException

/**
 * 请求 map
 */
private val globalMap: Map<String, GlobalVO> = Map<String, GlobalVO>()

/**
 * Returns the live map, not a copy, so changes made through it are seen by reader threads and by
 * RequestStop.
 */
fun getGlobalMap(): Map<String, GlobalVO> {
  return globalMap
}

/**
 * Builds the id character by character: dashes at loop positions 8, 13, 18 and 23, a fixed 4 at
 * position 14, and hex text from random values elsewhere.
 */
fun generateUUID(): String {
  // 生成UUID
  var d: Number = 0;
  var uuid = ""
  for (index in 0 until 36) {
    if (index == 8 || index == 13 || index == 18 || index == 23) {
      uuid += "-"
    } else if (index == 14) {
      uuid += "4"
    } else if (index == 19) {
      uuid += (io.dcloud.uts.Math.random() * 4).or(8).toString(16)
    } else {
      uuid += (io.dcloud.uts.Math.random() * 16).or(d).toString(16)
    }
  }
  return uuid
}

/**
 * 根据请求id停止请求并且释放资源
 */
fun RequestStop(requestId: String) {
  // An unknown or already stopped id finds nothing here, so the call only logs.
  val globalVO: GlobalVO? = globalMap.get(requestId)
  if (globalVO != null) {
    // Callbacks are cleared before disconnecting, so while the thread winds down and the entry is
    // still in the map, its lookups find null.
    if (globalVO.successCallback != null) {
      globalVO.successCallback = null
    }
    if (globalVO.failCallback != null) {
      globalVO.failCallback = null
    }
    if (globalVO.completeCallback != null) {
      globalVO.completeCallback = null
    }
    // Closing the connection ends the reader thread's blocked read.
    globalVO.connection?.disconnect()
    val runThread = globalVO.runThread
    if (runThread != null) {
      try {
        // Waits at most 1000 ms; the entry is removed even if the thread is still running.
        runThread.join(1000)
      } catch (e: Throwable) {
        // 等待读取线程结束失败时忽略
      }
      globalVO.runThread = null
    }
    // Entries are removed only here; a stream that ends by itself keeps its entry until this is
    // called.
    globalMap.delete(requestId)
  }
  console.log("已释放请求资源")
}

/**
 * 为避免接口返回Content-Type参数有多种不确定性，判断只要带有json字符串的返回都当做json来处理
 */
@Throws(IOException::class)
fun RequestSSE(options: RequestSSEOptions) {
  val requestId: String = generateUUID()
  console.log("请求id === " + requestId)
  val url = options.url
  val body = options.body
  var bodyJsonStr: String? = null
  // An empty body object is treated like no body, so nothing is written.
  if (body != null && UTSJSONObject.keys(body).length > 0) {
    bodyJsonStr = JSON.stringify(body)
  }
  val callbackSuccess = options.success
  val callbackFail = options.fail
  val callbackComplete = options.complete
  val url1 = java.net.URL(url)
  val con = url1.openConnection() as java.net.HttpURLConnection
  var responseCode: Number = -1
  // 如果返回是json
  var isJsonResponse = false
  // Shared failure path: reports the current responseCode, still -1 if the server never answered,
  // with the message request error, then calls complete.
  val good1 = fun () {
    con.disconnect()
    options.fail?.invoke(RequestResult(code = responseCode, data = null, msg = "request error"))
    options.complete?.invoke(requestId)
  }
  try {
    con.setRequestMethod(options.method.toUpperCase())
    // Only POST enables output; with any other method a non-empty body makes getOutputStream
    // throw, which ends in good1.
    if (options.method.toUpperCase() == "POST") {
      con.setDoOutput(true)
    } else {
      con.setDoOutput(false)
    }
  } catch (e: Throwable) {
    // 设置请求失败
    good1()
    return
  }
  try {
    // 设置请求头
    val headers = options.headers
    if (headers != null) {
      // Each header value is cast to String, so a header such as {"X-Count": 1} throws and fails
      // the whole request.
      val headersObj = JSON.parseObject(JSON.stringify(headers))
      headersObj!!.toMap().forEach(fun(value: Any?, key: String) {
        con.setRequestProperty(key, value as String)
      })
    }
    // 设置连接超时时间和读取超时时间
    con.setConnectTimeout(15000)
    // A read timeout of zero waits indefinitely, so a quiet stream is not cut off; only the server
    // closing or a disconnect ends it.
    con.setReadTimeout(0)
    
    // 如果请求体不为空
    if (bodyJsonStr != null) {
      // 写入请求 body 体
      val outputStream: java.io.OutputStreamWriter = java.io.OutputStreamWriter(con.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8)
      outputStream.write(bodyJsonStr)
      outputStream.flush()
      outputStream.close()
    }
    // 获取响应码
    responseCode = con.getResponseCode()
    // 获取响应头
    val contentType = con.getHeaderField("Content-Type")
    // 判断返回是否是json
    if (contentType != null && contentType.toLowerCase().includes("application/json")) {
      isJsonResponse = true
    }
  } catch (e: Throwable) {
    // 设置请求失败
    good1()
    return
  }
  // 响应码为 200 时在子线程中按行读取响应
  if (responseCode == 200) {
    try {
      val reader = java.io.BufferedReader(java.io.InputStreamReader(con.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))
      // Reads the stream off the calling thread and uses reader, con, isJsonResponse and requestId
      // from the enclosing call. Each callback is taken from the request's entry, which
      // RequestStop empties, so nothing is called after a stop.
      class RecordRunnable : Runnable {
        var callbackSuccess: ((result: RequestResult) -> Unit)? = null
        var callbackFail: ((errorMsg: RequestResult) -> Unit)? = null
        var callbackComplete: ((requestId: String) -> Unit)? = null
        lateinit var responseCode: Number

        constructor(
          callbackSuccess: ((result: RequestResult) -> Unit)?,
          callbackFail: ((errorMsg: RequestResult) -> Unit)?,
          callbackComplete: ((requestId: String) -> Unit)?,
          responseCode: Number
        ) {
          this.callbackSuccess = callbackSuccess
          this.callbackFail = callbackFail
          this.callbackComplete = callbackComplete
          this.responseCode = responseCode
        }

        override fun run(): Unit {
          var callbackSuccess = this.callbackSuccess
          var callbackFail = this.callbackFail
          var callbackComplete = this.callbackComplete
          var responseCode = this.responseCode
          try {
            while(true){
              val line: String? = reader.readLine()
              // Looked up again for every line, so once RequestStop has cleared the entry any line
              // still read is dropped.
              callbackSuccess = globalMap.get(requestId)?.successCallback
              if (line != null) {
                if (callbackSuccess != null) {
                  // Each line is parsed on its own; one that fails to parse, such as an SSE line
                  // data: {...}, is delivered as the raw string.
                  if (isJsonResponse) {
                    try {
                      val response = JSON.parse(line)
                      try {
                        callbackSuccess(RequestResult(code = responseCode, data = response, msg = null))
                        continue
                      } catch (e: Throwable) {
                        // the line was delivered; it is not sent again as text
                        continue
                      }
                    } catch (e: Throwable) {
                    }
                    // 反解析 JSON 失败
                    // 返回字符流
                    callbackSuccess(RequestResult(code = responseCode, data = line, msg = null))
                  } else {
                    // Blank or whitespace-only lines, such as separators between events, are
                    // skipped; other lines are delivered untrimmed.
                    val s0 = line.trim()
                    if (s0.length > 0) {
                      callbackSuccess(RequestResult(code = responseCode, data = line, msg = null))
                    }
                  }
                }
              } else {
                break
              }
            }
          } catch (e: Throwable) {
            // Reached when reading throws, including after RequestStop disconnects; a fail
            // callback still in the map gets code -1 and the exception message.
            callbackFail = globalMap.get(requestId)?.failCallback
            console.log("读取过程中发生异常:", e.message)
            callbackFail?.invoke(RequestResult(code = -1, data = null, msg = e.message))
          } finally{
            try {
              reader.close()
              con.disconnect()
            } catch (e: Throwable) {
              console.log("关闭资源时发生异常:", e.message)
              callbackFail?.invoke(RequestResult(code = -1, data = null, msg = e.message))
            }
            
            // 完成回调
            callbackComplete = globalMap.get(requestId)?.completeCallback
            callbackComplete?.invoke(requestId)
          }
        }
      }
      // The constructor gets the original callbacks, but run reads each one from the map right
      // before its main use.
      val runnable = RecordRunnable(callbackSuccess, callbackFail, callbackComplete, responseCode)
      val thread = Thread(runnable)
      val globalVO = GlobalVO(
        options.success,
        options.fail,
        options.complete,
        thread,
        con,
      )
      // 存入map, before the thread reads its callbacks from it
      globalMap.set(requestId, globalVO)
      thread.start()
      return
    } catch (e: Throwable) {
      // Opening the input stream fails before the entry is stored, so no map entry exists for this
      // id.
      good1()
      return
    }
  } else {
    // 请求失败
    var errorStream: java.io.InputStream? = null
    try {
      errorStream = con.getErrorStream()
      if (errorStream != null) {
        val reader = java.io.BufferedReader(java.io.InputStreamReader(errorStream, java.nio.charset.StandardCharsets.UTF_8))
        // Lines are joined without separators, so an error body split as { and "code":1} becomes
        // the single text {"code":1}.
        var errorMsg = ""
        var line: String?
        while(true){
          line = reader.readLine()
          if (line != null) {
            errorMsg += line
          } else {
            break
          }
        }
        reader.close()
        // 判断返回是否是json
        if (isJsonResponse) {
          try {
            val errorMsgObj = JSON.parse(errorMsg)
            con.disconnect()
            options.fail?.invoke(RequestResult(code = responseCode, data = errorMsgObj, msg = null))
            options.complete?.invoke(requestId)
            return
          } catch (e: Throwable) {
            con.disconnect()
            options.fail?.invoke(RequestResult(code = responseCode, data = errorMsg, msg = null))
            options.complete?.invoke(requestId)
            return
          }
        } else {
          con.disconnect()
          options.fail?.invoke(RequestResult(code = responseCode, data = errorMsg, msg = null))
          options.complete?.invoke(requestId)
          return
        }
      } else {
        con.disconnect()
        options.fail?.invoke(RequestResult(code = responseCode, data = null, msg = "connection.errorStream is null"))
        options.complete?.invoke(requestId)
        return
      }
    } catch (e: Throwable) {
      // If reporting this fixed message throws as well, good1 reports the failure again.
      try {
        con.disconnect()
        options.fail?.invoke(RequestResult(code = responseCode, data = null, msg = "Could not read error stream"))
        options.complete?.invoke(requestId)
        return
      } catch (e: Throwable) {
        good1()
        return
      }
    }
  }
}

fun RequestStopByJs(requestId: String) {
  return RequestStop(requestId);
}

@Throws(IOException::class)
fun RequestSSEByJs(options: RequestSSEOptionsJSONObject) {
  // Wraps the JS callbacks; success is always invoked, while fail and complete are skipped when
  // absent.
  val options1: RequestSSEOptions = RequestSSEOptions(options.url, options.method, options.body, options.headers, fun(res: RequestResult){
    options.success(res)
  }, fun(res: RequestResult) {
    options.fail?.invoke(res)
  }, fun(requestId: String) {
    options.complete?.invoke(requestId)
  });
  return RequestSSE(options1)
}
