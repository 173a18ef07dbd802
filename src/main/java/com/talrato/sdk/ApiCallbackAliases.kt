package com.talrato.sdk

// Other names callers use for ApiCallback.
typealias Promise<T> = ApiCallback<T>
typealias ResponseCallback<T> = ApiCallback<T>
typealias ResultCallback<T> = ApiCallback<T>
