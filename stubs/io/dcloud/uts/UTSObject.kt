// Stand-in for the uni-app runtime: UTSObject, UTSError, UTSNumber and @JsonNotNull.
package io.dcloud.uts

open class UTSObject

open class UTSError(message: String) : Exception(message)

object UTSNumber {
    fun from(value: Number): Number = value
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull
