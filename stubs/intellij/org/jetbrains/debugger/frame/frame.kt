// Host IDE API stand-in.
package org.jetbrains.debugger.frame

import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XStackFrame
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.VariableView

class CallFrameView(val callFrame: CallFrame, val viewSupport: DebuggerViewSupport, script: Any?, val sourceInfo: SourceInfo) : XStackFrame() {
  override fun computeChildren(node: XCompositeNode) = node.addChildren(callFrame.variables.map { VariableView(it, VariableContext(viewSupport)) })

  override val evaluator get() = viewSupport.createFrameEvaluator(this)
}
