// Host IDE API stand-in.
package com.intellij.debugger.engine.evaluation

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.jdi.StackFrameProxyImpl

interface EvaluationContext {
  fun getDebugProcess(): DebugProcess
  val frameProxy: StackFrameProxyImpl?
}

class EvaluationContextImpl(private val debugProcess: DebugProcess, override val frameProxy: StackFrameProxyImpl?) : EvaluationContext {
  override fun getDebugProcess() = debugProcess
}
