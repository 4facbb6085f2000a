// Stand-in for the host IDE's API.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
  fun warn(e: Throwable) = logger.log(Level.WARNING, e.toString(), e)

  companion object {
    fun getInstance(type: Class<*>) = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}
