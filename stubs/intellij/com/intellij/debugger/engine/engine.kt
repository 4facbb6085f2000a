// Host IDE API stand-in.
package com.intellij.debugger.engine

import com.intellij.debugger.PositionManager
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.debugger.requests.RequestManager
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.frame.XStackFrame
import com.sun.jdi.Bootstrap
import com.sun.jdi.ClassType
import com.sun.jdi.Location
import com.sun.jdi.Method
import com.sun.jdi.Value
import com.sun.jdi.VMDisconnectedException
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import kotlin.concurrent.thread

abstract class DebugProcess(val project: Project, val searchScope: Any, val requestsManager: RequestManager) {
  protected val listeners = mutableListOf<DebugProcessListener>()

  fun addDebugProcessListener(listener: DebugProcessListener) {
    listeners += listener
  }

  abstract fun invokeMethod(context: EvaluationContext, type: ClassType, method: Method, args: List<Value?>): Value?
}

interface DebugProcessListener {
  fun processDetached(process: DebugProcess, closedByUser: Boolean)
  fun resumed(javaSuspendContext: SuspendContext)
}

class SuspendContext

object DebuggerManagerThreadImpl {
  /**
   * Empty here; in IntelliJ this asserts that the caller is on the debugger manager thread.
   */
  fun assertIsManagerThread() {}
}

abstract class PositionManagerEx : PositionManager {
  abstract fun createStackFrame(jdiFrame: StackFrameProxyImpl, debugProcess: DebugProcessImpl, location: Location): XStackFrame?
  abstract fun evaluateCondition(context: EvaluationContext, frame: StackFrameProxyImpl, location: Location, expression: String): ThreeState
}

class DebugProcessImpl(project: Project, searchScope: Any, val vm: VirtualMachine, val xdebugProcess: XDebugProcess? = null) :
  DebugProcess(project, searchScope, RequestManager(vm)) {
  override fun invokeMethod(context: EvaluationContext, type: ClassType, method: Method, args: List<Value?>): Value? {
    val requests = vm.eventRequestManager().classPrepareRequests().filter { it.isEnabled }
    requests.forEach { it.disable() }
    try {
      return type.invokeMethod(context.frameProxy!!.thread, method, args, 0)
    }
    finally {
      requests.forEach { it.enable() }
    }
  }

  fun nextStop(): BreakpointEvent? {
    try {
      while (true) {
        val events = vm.eventQueue().remove()
        for (event in events) {
          if (event is BreakpointEvent) return event
          if (event is ClassPrepareEvent) (event.request().getProperty(ClassPrepareRequestor::class.java) as ClassPrepareRequestor).processClassPrepare(this, event.referenceType())
        }
        events.resume()
      }
    }
    catch (e: VMDisconnectedException) {
      listeners.forEach { it.processDetached(this, false) }
      return null
    }
  }

  fun resume() {
    listeners.forEach { it.resumed(SuspendContext()) }
    vm.resume()
  }

  companion object {
    fun launch(commandLine: String): VirtualMachine {
      val connector = Bootstrap.virtualMachineManager().defaultConnector()
      val vm = connector.launch(connector.defaultArguments().also { it["main"]!!.setValue(commandLine) })
      val process = vm.process()
      for ((input, output) in listOf(process.inputStream to System.out, process.errorStream to System.err)) {
        thread(isDaemon = true) { input.transferTo(output) }
      }
      return vm
    }
  }
}
