// Host IDE API stand-in.
package com.intellij.debugger.jdi

import com.sun.jdi.ThreadReference

class StackFrameProxyImpl(val thread: ThreadReference, private val index: Int) {
  val stackFrame get() = thread.frame(index)

  fun visibleValueByName(name: String) = stackFrame.let { frame -> frame.visibleVariableByName(name)?.let { frame.getValue(it) } }
}
