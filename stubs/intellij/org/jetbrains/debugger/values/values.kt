// Host IDE API stand-in.
package org.jetbrains.debugger.values

interface Value {
  val type: ValueType
  val valueString: String?
}

interface ObjectValue : Value {
  val className: String?
}

/**
 * Fewer kinds than IntelliJ's ValueType, which also has FUNCTION among others.
 */
enum class ValueType { OBJECT, ARRAY, NUMBER, STRING, BOOLEAN, NULL, UNDEFINED }
