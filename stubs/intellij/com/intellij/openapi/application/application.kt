// Host IDE API stand-in.
package com.intellij.openapi.application

fun interface ThrowableComputable<T, E : Throwable> {
  fun compute(): T
}

object ReadAction {
  /**
   * Runs the action directly; IntelliJ's ReadAction.compute runs it while holding the read lock.
   */
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>) = action.compute()
}
