package com.intellij.javascript.debugger.nashorn.jdi

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.javascript.debugger.nashorn.NashornArray
import com.intellij.javascript.debugger.nashorn.NashornObject
import com.intellij.xdebugger.frame.XValueNode
import com.sun.jdi.ArrayReference
import com.sun.jdi.BooleanValue
import com.sun.jdi.ClassType
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.StringReference
import javax.swing.Icon
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType

class JdiSuspendContext(debugProcess: DebugProcessImpl) {
  val valueManager = JdiValueManager(debugProcess)
}

private class JsValue(override val type: ValueType, override val valueString: String) : Value

private class JavaValue(reference: ObjectReference) : ObjectValue {
  override val type = if (reference is ArrayReference) ValueType.ARRAY else ValueType.OBJECT
  override val className: String = reference.referenceType().name()
  override val valueString = "{${className.substringAfterLast('.')}@${reference.uniqueID()}}" +
                             if (reference is ArrayReference) " length ${reference.length()}" else ""
}

class JdiValueManager(val debugProcess: DebugProcessImpl) {
  fun invoke(context: EvaluationContext, className: String, methodName: String, vararg args: com.sun.jdi.Value?): com.sun.jdi.Value? {
    val type = debugProcess.vm.classesByName(className).single() as ClassType
    val method = type.methodsByName(methodName).single { it.argumentTypeNames().size == args.size }
    return context.getDebugProcess().invokeMethod(context, type, method, args.asList())
  }

  private fun valueInfo(value: ObjectReference, context: EvaluationContext): String {
    val info = invoke(context, "jdk.nashorn.internal.runtime.DebuggerSupport", "valueInfo", null, value,
                      debugProcess.vm.mirrorOf(false)) as ObjectReference
    return (info.getValue(info.referenceType().fieldByName("valueAsString")) as StringReference).value()
  }

  fun createValue(value: com.sun.jdi.Value?, context: EvaluationContext): Value {
    val type = (value as? ObjectReference)?.referenceType() as? ClassType
    fun isA(name: String) = generateSequence(type) { it.superclass() }.any { it.name() == name }
    return when {
      value == null -> JsValue(ValueType.NULL, "null")
      value is BooleanValue -> JsValue(ValueType.BOOLEAN, value.booleanValue().toString())
      value is PrimitiveValue -> JsValue(ValueType.NUMBER, value.doubleValue().let { if (it % 1 == 0.0) it.toLong().toString() else it.toString() })
      value is StringReference -> JsValue(ValueType.STRING, value.value())
      type == null -> JavaValue(value as ObjectReference)
      type.name().matches(Regex("java\\.lang\\.(Boolean|Byte|Short|Integer|Long|Float|Double)")) ->
        createValue((value as ObjectReference).getValue(type.fieldByName("value")), context)
      isA("jdk.nashorn.internal.runtime.ConsString") -> createValue(invoke(context, "java.util.Objects", "toString", value), context)
      isA("jdk.nashorn.internal.runtime.Undefined") -> JsValue(ValueType.UNDEFINED, "undefined")
      isA("jdk.nashorn.internal.objects.NativeArray") -> NashornArray(valueInfo(value as ObjectReference, context))
      isA("jdk.nashorn.internal.runtime.ScriptObject") ->
        NashornObject(if (isA("jdk.nashorn.internal.runtime.ScriptFunction")) "Function" else "Object", valueInfo(value as ObjectReference, context))
      else -> JavaValue(value as ObjectReference)
    }
  }
}

open class JavaDebuggerViewSupport : DebuggerViewSupport {
  override fun computeObjectPresentation(value: ObjectValue, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) =
    VariableView.setObjectPresentation(value, icon, node)

  override fun computeArrayPresentation(value: Value, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) =
    VariableView.setObjectPresentation(value as ObjectValue, icon, node)
}
