// Host IDE API stand-in.
package org.jetbrains.debugger

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueNode
import javax.swing.Icon
import javax.swing.ImageIcon
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType

class SourceInfo(val file: VirtualFile, val line: Int, val column: Int = -1)

class Variable(val name: String, val value: Value)

class VariableContext(val viewSupport: DebuggerViewSupport)

interface CallFrame {
  val line: Int
  val column: Int
  val variables: List<Variable>
  fun evaluate(expression: String): Value
}

interface DebuggerViewSupport {
  fun computeObjectPresentation(value: ObjectValue, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) =
    VariableView.setObjectPresentation(value, icon, node)

  fun computeArrayPresentation(value: Value, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon)

  fun createFrameEvaluator(frame: CallFrameView): XDebuggerEvaluator? = null
}

class VariableView(private val variable: Variable, private val context: VariableContext) : XValue(variable.name) {
  override fun computePresentation(node: XValueNode) {
    val value = variable.value
    when (value.type) {
      ValueType.OBJECT -> context.viewSupport.computeObjectPresentation(value as ObjectValue, variable, context, node, ImageIcon())
      ValueType.ARRAY -> context.viewSupport.computeArrayPresentation(value, variable, context, node, ImageIcon())
      else -> node.setPresentation(null, value.type.name.lowercase(), value.valueString, false)
    }
  }

  companion object {
    fun setObjectPresentation(value: ObjectValue, icon: Icon, node: XValueNode) = node.setPresentation(icon, value.className, value.valueString, true)

    fun setArrayPresentation(value: Value, context: VariableContext, icon: Icon, node: XValueNode) = node.setPresentation(icon, "Array", value.valueString, true)
  }
}
