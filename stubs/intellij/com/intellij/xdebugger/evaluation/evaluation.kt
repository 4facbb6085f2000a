// Host IDE API stand-in.
package com.intellij.xdebugger.evaluation

import com.intellij.xdebugger.frame.XValue

abstract class XDebuggerEvaluator {
  /**
   * Returns the value directly; IntelliJ's evaluate hands its result to a callback.
   */
  abstract fun evaluate(expression: String): XValue
}
