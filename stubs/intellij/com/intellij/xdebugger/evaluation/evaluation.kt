// Stand-in for the host IDE's API.
package com.intellij.xdebugger.evaluation

import com.intellij.xdebugger.frame.XValue

abstract class XDebuggerEvaluator {
  abstract fun evaluate(expression: String): XValue
}
