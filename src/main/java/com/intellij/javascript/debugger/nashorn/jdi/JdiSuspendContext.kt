/*
 * Turns JDI values from a suspended Nashorn debuggee into generic debugger values, calling static
 * methods inside the debuggee where it needs help. createValue handles primitives and strings
 * directly and unboxes Java wrappers. It turns concatenated script strings into plain strings
 * through Objects.toString and asks DebuggerSupport.valueInfo for the text of script objects and
 * arrays. Any other Java object or array gets a {SimpleName@id} label. JdiSuspendContext holds one
 * manager per process, and JavaDebuggerViewSupport shows arrays with the object presentation.
 */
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

/**
 * One class covers primitives, Java objects and Java arrays; className stays null except for Java
 * objects and arrays.
 */
private class JdiValue(override val type: ValueType, override val valueString: String, override val className: String? = null) : ObjectValue

class JdiValueManager(val debugProcess: DebugProcessImpl) {
  /**
   * The class must be loaded exactly once, and exactly one method of that name may take as many
   * parameters as args, else single throws. ClassType.invokeMethod runs it as a static method on
   * the context frame's thread.
   */
  fun invoke(context: EvaluationContext, className: String, methodName: String, vararg args: com.sun.jdi.Value?): com.sun.jdi.Value? {
    val type = debugProcess.vm.classesByName(className).single() as ClassType
    return context.getDebugProcess().invokeMethod(context, type, type.methodsByName(methodName).single { it.argumentTypeNames().size == args.size }, args.asList())
  }

  /**
   * Calls DebuggerSupport.valueInfo(null, value, false) and reads the string field valueAsString
   * of the result, e.g. {a: 1, s: "t"} for a script object.
   */
  private fun valueInfo(value: ObjectReference, context: EvaluationContext): String {
    val info = invoke(context, "jdk.nashorn.internal.runtime.DebuggerSupport", "valueInfo", null, value,
                      debugProcess.vm.mirrorOf(false)) as ObjectReference
    return (info.getValue(info.referenceType().fieldByName("valueAsString")) as StringReference).value()
  }

  fun createValue(value: com.sun.jdi.Value?, context: EvaluationContext): Value {
    // BooleanValue is a PrimitiveValue, so it must be matched first or booleans would show as
    // numbers.
    when (value) {
      null -> return JdiValue(ValueType.NULL, "null")
      is BooleanValue -> return JdiValue(ValueType.BOOLEAN, value.booleanValue().toString())
      is PrimitiveValue -> return JdiValue(ValueType.NUMBER, value.doubleValue().let { if (it % 1 == 0.0) it.toLong().toString() else it.toString() })
      is StringReference -> return JdiValue(ValueType.STRING, value.value())
    }
    // What remains is taken as an object reference; text is the fallback label, e.g.
    // {ArrayList@42}.
    val reference = value as ObjectReference
    val type = reference.referenceType()
    val text = "{${type.name().substringAfterLast('.')}@${reference.uniqueID()}}"
    // Walks the class and its superclasses only, so interfaces never match. Array types are not
    // ClassType, so for them the sequence is empty and every check is false.
    fun isA(name: String) = generateSequence(type as? ClassType) { it.superclass() }.any { it.name() == "jdk.nashorn.internal.$name" }
    return when {
      // Reads a boxed primitive's value field and converts that again, so an Integer 5 shows as
      // number 5; Character is not in the list.
      type.name().matches(Regex("java\\.lang\\.(Boolean|Byte|Short|Integer|Long|Float|Double)")) -> createValue(reference.getValue(type.fieldByName("value")), context)
      // Calls Objects.toString in the debuggee and converts the resulting StringReference by
      // recursion, giving a STRING.
      isA("runtime.ConsString") -> createValue(invoke(context, "java.util.Objects", "toString", reference), context)
      isA("runtime.Undefined") -> JdiValue(ValueType.UNDEFINED, "undefined")
      // Checked ahead of ScriptObject, which matters if NativeArray has ScriptObject among its
      // superclasses.
      isA("objects.NativeArray") -> NashornArray(valueInfo(reference, context))
      // Script functions are labelled Function and every other script object Object, both with
      // valueInfo's text.
      isA("runtime.ScriptObject") -> NashornObject(if (isA("runtime.ScriptFunction")) "Function" else "Object", valueInfo(reference, context))
      // Java arrays keep their full type name as className, e.g. int[] shows as int[] {int[]@id}
      // length 3.
      reference is ArrayReference -> JdiValue(ValueType.ARRAY, "$text length ${reference.length()}", type.name())
      else -> JdiValue(ValueType.OBJECT, text, type.name())
    }
  }
}

/**
 * Shows an array like an object, with its className as type and its valueString, marked as having
 * children. The value must be an ObjectValue, as JdiValue is.
 */
open class JavaDebuggerViewSupport : DebuggerViewSupport {
  override fun computeArrayPresentation(value: Value, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) =
    VariableView.setObjectPresentation(value as ObjectValue, icon, node)
}
