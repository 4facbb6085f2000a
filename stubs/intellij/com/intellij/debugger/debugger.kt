// Host IDE API stand-in.
package com.intellij.debugger

import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.openapi.module.Module
import com.sun.jdi.Location
import com.sun.jdi.ReferenceType
import com.sun.jdi.request.ClassPrepareRequest

class DebuggerGlobalSearchScope(private val module: Module?) {
  fun getModuleIfAny() = module
}

class NoDataException : Exception() {
  companion object {
    val INSTANCE = NoDataException()
  }
}

interface PositionManager {
  fun getSourcePosition(location: Location?): SourcePosition?
  fun getAllClasses(classPosition: SourcePosition): List<ReferenceType>
  fun locationsOfLine(type: ReferenceType, position: SourcePosition): List<Location>
  fun createPrepareRequest(requestor: ClassPrepareRequestor, position: SourcePosition): ClassPrepareRequest?
}

abstract class PositionManagerFactory {
  abstract fun createPositionManager(process: com.intellij.debugger.engine.DebugProcess): PositionManager
}
