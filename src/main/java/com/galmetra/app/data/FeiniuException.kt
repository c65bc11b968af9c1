/*
 * Client failures as one sealed type, each case with a fixed Chinese message for the user; Server
 * carries a status or envelope code.
 */
package com.galmetra.app.data

sealed class FeiniuException(message: String) : Exception(message) {
    data object InvalidServer : FeiniuException("NAS 地址无效")
    data object FnIdUnavailable : FeiniuException("FNID 当前没有可用连接")
    data object AccessCodeRequired : FeiniuException("此 NAS 需要飞牛访问码")
    data object InvalidAccessCode : FeiniuException("飞牛访问码错误")
    data object NetworkUnavailable : FeiniuException("无法连接飞牛音乐服务")
    data object Unauthenticated : FeiniuException("登录状态已失效，请重新登录")
    data object InvalidResponse : FeiniuException("飞牛服务返回了无法识别的数据")
    /**
     * A blank detail falls back to a generic message that shows the code.
     */
    class Server(val code: Int, detail: String) : FeiniuException(detail.ifBlank { "飞牛服务错误（$code）" })
    data object UnsupportedCue : FeiniuException("暂不支持需要服务端转码的 CUE 音轨")
}
