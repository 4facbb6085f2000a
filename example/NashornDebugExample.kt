/*
 * Launches a Nashorn shell in a JDI-debugged VM and sets a line breakpoint through the Nashorn
 * position manager. At each hit it prints the source position, the frame's variables, how a
 * condition judges and an evaluated expression. Constructing NashornDebugSession starts the VM and
 * registers a class prepare request whose callback turns the position into breakpoints once script
 * classes load. stop() fills the location and frame that stackFrame and condition use by default.
 * presentation turns any XValue into one line of text.
 */
import com.intellij.debugger.DebuggerGlobalSearchScope
import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.PositionManagerEx
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.javascript.debugger.nashorn.NashornPositionManagerFactory
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.frame.XValue
import com.sun.jdi.Location
import java.io.File

/**
 * script is what the shell runs; breakpointFile, which defaults to script, is the file whose
 * 1-based line gets the breakpoint, so a copy can run while the breakpoint sits in its source.
 */
class NashornDebugSession(script: String, line: Int, module: Module? = null, breakpointFile: String = script) {
  /**
   * The working directory becomes the project's base directory, and module, when given, is the
   * project's only module and the scope's module.
   */
  val process = DebugProcessImpl(Project(VfsUtil.findFileByIoFile(File("."), true)!!, listOfNotNull(module)),
                                 DebuggerGlobalSearchScope(module),
                                 DebugProcessImpl.launch("-cp stubs/nashorn/target/nashorn-jdk.jar jdk.nashorn.tools.Shell $script"))
  val positionManager = NashornPositionManagerFactory().createPositionManager(process) as PositionManagerEx
  /**
   * Both are set only by stop(), so reading them before a successful stop throws
   * UninitializedPropertyAccessException.
   */
  lateinit var location: Location
  lateinit var frame: StackFrameProxyImpl

  init {
    val position = SourcePosition.createFromLine(PsiManager.getInstance(process.project).findFile(VfsUtil.findFileByIoFile(File(breakpointFile), true)!!)!!, line - 1)
    // Breakpoint requests need loaded classes, so they are created in the prepare callback: every
    // class found for the position, each location on that line, one enabled request per location.
    // The !! assumes the manager accepts this file.
    positionManager.createPrepareRequest({ _, _ ->
      positionManager.getAllClasses(position).flatMap { positionManager.locationsOfLine(it, position) }
        .forEach { process.vm.eventRequestManager().createBreakpointRequest(it).enable() }
    }, position)!!.enable()
  }

  /**
   * Blocks until the next breakpoint event and keeps its location and its thread's top frame;
   * gives false once the VM disconnects, leaving the earlier values in place.
   */
  fun stop() = process.nextStop()?.also { location = it.location(); frame = StackFrameProxyImpl(it.thread(), 0) } != null

  /**
   * Gives null where the manager declines a location, as the test shows for a Java location.
   */
  fun stackFrame(at: Location = location) = positionManager.createStackFrame(frame, process, at)

  fun condition(expression: String, at: Location = location) =
    positionManager.evaluateCondition(EvaluationContextImpl(process, frame), frame, at, expression)
}

/**
 * Works only because computePresentation calls back before returning, as VariableView does; a
 * callback that ran later would leave the text empty.
 */
fun presentation(value: XValue): String {
  var text = ""
  value.computePresentation { _, type, valueString, _ -> text = "${value.name}: $type $valueString" }
  return text
}

/**
 * Arguments: script path, 1-based line, a condition and an expression, both judged at every stop.
 */
fun main(args: Array<String>) {
  val session = NashornDebugSession(args[0], args[1].toInt())
  while (session.stop()) {
    val position = session.positionManager.getSourcePosition(session.location)!!
    println("stop at ${position.file.virtualFile.path}:${position.line + 1}")
    val stackFrame = session.stackFrame()!!
    stackFrame.computeChildren { children -> children.forEach { println("  " + presentation(it)) } }
    println("  ${args[2]}: ${session.condition(args[2])}")
    println("  " + presentation(stackFrame.evaluator!!.evaluate(args[3])))
    // Lets the VM run so that the next stop() can wait for another hit.
    session.process.resume()
  }
}
