// Host IDE API stand-in.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  fun warn(e: Throwable) = java.util.logging.Logger.getLogger(name).log(java.util.logging.Level.WARNING, "", e)

  companion object {
    fun getInstance(type: Class<*>) = Logger(type.name)
  }
}
