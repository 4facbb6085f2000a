// Host IDE API stand-in.
package com.intellij.debugger.impl

import com.sun.jdi.ReferenceType

object DebuggerUtilsAsync {
  fun locationsOfLineSync(type: ReferenceType, stratum: String, sourceName: String?, line: Int) = type.locationsOfLine(stratum, sourceName, line)
}
