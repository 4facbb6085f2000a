// Host IDE API stand-in.
package com.intellij.debugger.requests

import com.intellij.debugger.engine.DebugProcess
import com.sun.jdi.ReferenceType
import com.sun.jdi.VirtualMachine
import com.sun.jdi.request.ClassPrepareRequest

fun interface ClassPrepareRequestor {
  fun processClassPrepare(debuggerProcess: DebugProcess, referenceType: ReferenceType?)
}

class RequestManager(private val vm: VirtualMachine) {
  fun createClassPrepareRequest(requestor: ClassPrepareRequestor, pattern: String): ClassPrepareRequest =
    vm.eventRequestManager().createClassPrepareRequest().apply {
      addClassFilter(pattern)
      putProperty(ClassPrepareRequestor::class.java, requestor)
    }
}
