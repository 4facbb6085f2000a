// Host IDE API stand-in.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import javax.swing.Icon

abstract class XStackFrame {
  abstract fun computeChildren(node: XCompositeNode)
  abstract val evaluator: XDebuggerEvaluator?
}

abstract class XValue(val name: String) {
  abstract fun computePresentation(node: XValueNode)
}

fun interface XValueNode {
  fun setPresentation(icon: Icon?, type: String?, value: String?, hasChildren: Boolean)
}

fun interface XCompositeNode {
  fun addChildren(children: List<XValue>)
}
