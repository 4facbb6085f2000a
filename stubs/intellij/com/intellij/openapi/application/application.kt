// Stand-in for the host IDE's API.
package com.intellij.openapi.application

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

object ReadAction {
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>) = action.compute()
}
