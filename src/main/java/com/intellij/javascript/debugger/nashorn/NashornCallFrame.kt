/*
 * Presents a suspended Nashorn JDI frame as a generic CallFrame. Variables are the frame's visible
 * locals, minus those whose names start with ':', such as the :scope and :this that doEvaluate
 * reads. Each JDI value is turned into a debugger Value by JdiValueManager. Evaluation runs
 * DebuggerSupport.eval inside the debuggee, and its result is converted the same way.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.javascript.debugger.nashorn.jdi.JdiValueManager
import org.jetbrains.debugger.CallFrame
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType

/**
 * className serves as the shown type label; JdiValueManager sets it to Object or Function.
 */
class NashornObject(override val className: String, override val valueString: String) : ObjectValue {
  override val type get() = ValueType.OBJECT
}

/**
 * Carries no className, so how it is shown is left to the view support's array presentation.
 */
class NashornArray(override val valueString: String) : Value {
  override val type get() = ValueType.ARRAY
}

class NashornCallFrame(private val valueManager: JdiValueManager, private val frame: StackFrameProxyImpl,
                       override val line: Int, override val column: Int) : CallFrame {
  /**
   * Built once per frame and shared by every variable conversion and evaluation on it.
   */
  private val context = EvaluationContextImpl(valueManager.debugProcess, frame)

  /**
   * Recomputed on every read, so each access converts all visible values again.
   */
  override val variables: List<Variable>
    get() = frame.stackFrame.visibleVariables().filter { !it.name().startsWith(":") }
      .map { Variable(it.name(), valueManager.createValue(frame.stackFrame.getValue(it), context)) }

  override fun evaluate(expression: String) = doEvaluate(expression, frame, valueManager, context)
}

/**
 * Calls DebuggerSupport.eval in the debuggee with the frame's :scope and :this values, the
 * expression as a mirrored string and true. A missing variable passes null. For x = 5, "x * 2"
 * comes back as number 10.
 */
fun doEvaluate(expression: String, frame: StackFrameProxyImpl, valueManager: JdiValueManager, context: EvaluationContext): Value {
  val vm = valueManager.debugProcess.vm
  val result = valueManager.invoke(context, "jdk.nashorn.internal.runtime.DebuggerSupport", "eval", frame.visibleValueByName(":scope"),
                                   frame.visibleValueByName(":this"), vm.mirrorOf(expression), vm.mirrorOf(true))
  return valueManager.createValue(result, context)
}
