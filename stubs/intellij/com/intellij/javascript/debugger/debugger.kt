// Host IDE API stand-in.
package com.intellij.javascript.debugger

import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.frame.CallFrameView

class JavaScriptDebuggerEvaluator(private val frame: CallFrameView) : XDebuggerEvaluator() {
  override fun evaluate(expression: String) =
    VariableView(Variable(expression, frame.callFrame.evaluate(expression)), VariableContext(frame.viewSupport))
}
