/*
 * Connects JavaScript files run by the Nashorn engine to the JVM classes Nashorn generates for
 * them, so the Java debugger can set breakpoints, build stack frames and evaluate breakpoint
 * conditions inside scripts. The factory gives each debug process its own position manager, which
 * recognizes script classes by a class-name prefix. It resolves a class's recorded source name to
 * a project file by trying module output roots, module source and content roots, the project base
 * directory, the run configuration's working directory and finally the local file system.
 * Class-prepare callbacks fill a file-to-class map that getAllClasses reads, so a prepare request
 * must have matched a file before its classes can be looked up. One JdiSuspendContext is shared by
 * frames and condition checks until a listener clears it on resume or detach.
 */
package com.intellij.javascript.debugger.nashorn

import com.intellij.debugger.DebuggerGlobalSearchScope
import com.intellij.debugger.NoDataException
import com.intellij.debugger.PositionManager
import com.intellij.debugger.PositionManagerFactory
import com.intellij.debugger.SourcePosition
import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebugProcessListener
import com.intellij.debugger.engine.DebuggerManagerThreadImpl
import com.intellij.debugger.engine.PositionManagerEx
import com.intellij.debugger.engine.SuspendContext
import com.intellij.debugger.engine.evaluation.EvaluationContext
import com.intellij.debugger.impl.DebuggerUtilsAsync
import com.intellij.debugger.jdi.StackFrameProxyImpl
import com.intellij.debugger.requests.ClassPrepareRequestor
import com.intellij.execution.CommonProgramRunConfigurationParameters
import com.intellij.javascript.debugger.JavaScriptDebuggerEvaluator
import com.intellij.javascript.debugger.nashorn.jdi.JavaDebuggerViewSupport
import com.intellij.javascript.debugger.nashorn.jdi.JdiSuspendContext
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.CompilerModuleExtension
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.util.text.StringUtilRt
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.ThreeState
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValueNode
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.BooleanValue
import com.sun.jdi.Location
import com.sun.jdi.ReferenceType
import com.sun.jdi.request.ClassPrepareRequest
import java.io.File
import javax.swing.Icon
import org.jetbrains.io.LocalFileFinder
import org.jetbrains.debugger.SourceInfo
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.frame.CallFrameView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import org.jetbrains.debugger.values.ValueType

class NashornPositionManagerFactory : PositionManagerFactory() {
  override fun createPositionManager(process: DebugProcess): PositionManager {
    return NashornPositionManager(process)
  }

  /**
   * One instance per debug process; its mapping and cached suspend context belong to that process
   * only.
   */
  private class NashornPositionManager(private val debugProcess: DebugProcess) : PositionManagerEx() {
    companion object {
      private const val NASHORN_SCRIPT_FQN = "jdk.nashorn.internal.scripts.Script"

      /**
       * Every generated script class name starts with this, e.g.
       * "jdk.nashorn.internal.scripts.Script$foo"; isNashornScriptLocation tests against it.
       */
      private const val NASHORN_SCRIPT_PREFIX = "$NASHORN_SCRIPT_FQN$"

      /**
       * The trailing wildcard lets a single class-prepare request cover every script class;
       * createPrepareRequest then filters by source name.
       */
      private const val NASHORN_SCRIPT_NAME_PATTERN = "$NASHORN_SCRIPT_PREFIX*"

      /**
       * Used as the guard on every position-based entry point, so non-JS positions end in
       * NoDataException instead of a result.
       */
      private fun checkJsFile(position: SourcePosition) {
        if (!isNashornApplicable(position)) {
          throw NoDataException.INSTANCE
        }
      }

      /**
       * Roots are tried in array order and the first hit wins; an empty array or no match gives
       * null.
       */
      private fun findFileByRelativePath(path: String, roots: Array<VirtualFile>): VirtualFile? {
        for (root in roots) {
          val file = root.findFileByRelativePath(path)
          if (file != null) {
            return file
          }
        }
        return null
      }

      /**
       * sourceName() can throw AbsentInformationException, which callers catch; an empty name
       * becomes null, and a name like "js\a\..\b.js" is normalized to "js/b.js".
       */
      private fun getNormalizedVmPath(referenceType: ReferenceType): String? {
        return StringUtil.nullize(referenceType.sourceName())
          ?.let { FileUtil.toCanonicalPath(FileUtil.toSystemIndependentName(it), '/') }
      }

      private fun isNashornScriptLocation(location: Location): Boolean {
        return location.declaringType().name().startsWith(NASHORN_SCRIPT_PREFIX)
      }

      /**
       * Turns a source name that points into the module's output back into a source file: with
       * output root /p/out and vmPath /p/out/js/a.js, the relative part js/a.js is looked up under
       * the given source root or, when none is given, under each module source root. Test output
       * roots are included, and the lookup runs in a read action because it touches project roots.
       */
      private fun getSourceFileByOutput(vmPath: String, module: Module, sourceRootForFile: VirtualFile?): VirtualFile? {
        val compilerModuleExtension = CompilerModuleExtension.getInstance(module) ?: return null
        return ReadAction.compute<VirtualFile?, RuntimeException> {
          var sourceRoots: Array<VirtualFile>? = null
          for (outputRoot in compilerModuleExtension.getOutputRoots(true)) {
            val relativePath = FileUtilRt.getRelativePath(outputRoot.path, vmPath, '/')
            if (relativePath != null) {
              if (sourceRootForFile != null) {
                val file = sourceRootForFile.findFileByRelativePath(relativePath)
                if (file != null) {
                  return@compute file
                }
              }
              else {
                // Loaded lazily, once, and reused for the remaining output roots.
                if (sourceRoots == null) {
                  sourceRoots = ModuleRootManager.getInstance(module).sourceRoots
                }
                for (sourceRoot in sourceRoots) {
                  val file = sourceRoot.findFileByRelativePath(relativePath)
                  if (file != null) {
                    return@compute file
                  }
                }
              }
            }
          }
          return@compute null
        }
      }
    }

    /**
     * Written from class-prepare callbacks and read by getAllClasses; each file keeps only one
     * class, so a later prepare for the same file replaces the earlier one.
     */
    private val mapping = HashMap<VirtualFile, ReferenceType>()

    /**
     * Shared by every frame built during one suspension; getOrCreateSuspendContext creates it on
     * demand.
     */
    private var suspendContext: JdiSuspendContext? = null

    /**
     * Clearing on resume and on detach means frames from the next suspension never reuse values
     * from an earlier one.
     */
    init {
      this.debugProcess.addDebugProcessListener(object : DebugProcessListener {
        override fun processDetached(process: DebugProcess, closedByUser: Boolean) {
          suspendContext = null
        }

        override fun resumed(javaSuspendContext: SuspendContext) {
          suspendContext = null
        }
      })
    }

    /**
     * Returns null when the class has no usable source name; otherwise each lookup below is tried
     * only while nothing has been found yet, ending with LocalFileFinder on the raw path.
     */
    private fun getVirtualFile(location: Location): VirtualFile? {
      val vmPath: String
      try {
        vmPath = getNormalizedVmPath(location.declaringType()) ?: return null
      }
      catch (ignored: AbsentInformationException) {
        return null
      }

      // Module-based lookups apply only when the search scope is a DebuggerGlobalSearchScope that
      // names a module.
      val searchScope = debugProcess.searchScope
      var file: VirtualFile? = null
      if (searchScope is DebuggerGlobalSearchScope) {
        searchScope.getModuleIfAny()?.let { module ->
          file = getSourceFileByOutput(vmPath, module, null)
          if (file == null) {
            // try vmPath relative to the module source roots, then to its content roots
            file = ReadAction.compute<VirtualFile?, RuntimeException> {
              ModuleRootManager.getInstance(module).let {
                findFileByRelativePath(vmPath, it.sourceRoots) ?: findFileByRelativePath(vmPath, it.contentRoots)
              }
            }
          }
        }
      }

      if (file == null) {
        // Handles source names recorded relative to the project base directory.
        file = debugProcess.project.baseDir.findFileByRelativePath(vmPath)
      }

      // Only a DebugProcessImpl exposes the session's run profile; a run configuration with a
      // working directory lets relative names resolve against that directory.
      if (file == null && debugProcess is DebugProcessImpl) {
        (debugProcess.xdebugProcess?.session?.runProfile as? CommonProgramRunConfigurationParameters)?.workingDirectory?.let {
          VfsUtil.findFileByIoFile(File(it, vmPath), true)
        }?.let { file = it }
      }

      return file ?: LocalFileFinder.findFile(vmPath)
    }

    override fun createStackFrame(jdiFrame: StackFrameProxyImpl, debugProcess: DebugProcessImpl, location: Location): XStackFrame? {
      if (!isNashornScriptLocation(location)) {
        return null
      }

      val sourceInfo = getVirtualFile(location)?.let { SourceInfo(it, location.lineNumber() - 1) } ?: return null
      return CallFrameView(NashornCallFrame(getOrCreateSuspendContext(debugProcess).valueManager, jdiFrame, sourceInfo.line, sourceInfo.column),
                           DEBUGGER_VIEW_SUPPORT, null, sourceInfo)
    }

    /**
     * Reads the field once into a local so the same instance is both stored and returned.
     */
    private fun getOrCreateSuspendContext(debugProcess: DebugProcessImpl): JdiSuspendContext {
      var suspendContext = suspendContext
      if (suspendContext == null) {
        suspendContext = JdiSuspendContext(debugProcess)
        this.suspendContext = suspendContext
      }
      return suspendContext
    }

    /**
     * An expression that is exactly a visible variable name is answered from that variable: a
     * boolean gives TRUE or FALSE, any other type gives UNSURE. Other expressions go through
     * doEvaluate, and only a BOOLEAN result whose string is "true" counts as true.
     */
    override fun evaluateCondition(context: EvaluationContext, frame: StackFrameProxyImpl, location: Location, expression: String): ThreeState {
      if (!isNashornScriptLocation(location)) {
        return ThreeState.UNSURE
      }

      // Frame and value access below is only allowed on the debugger manager thread.
      DebuggerManagerThreadImpl.assertIsManagerThread()

      try {
        val jdiValue = frame.visibleValueByName(expression)
        if (jdiValue != null) {
          return if (jdiValue is BooleanValue) ThreeState.fromBoolean(jdiValue.booleanValue()) else ThreeState.UNSURE
        }

        val value = doEvaluate(expression, frame,
                               getOrCreateSuspendContext(context.getDebugProcess() as DebugProcessImpl).valueManager, context)
        if (value.type == ValueType.BOOLEAN) return ThreeState.fromBoolean("true" == value.valueString)
      }
      catch (e: Exception) {
        // Failures are logged and reported as UNSURE rather than passed to the caller.
        LOG.warn(e)
      }
      return ThreeState.UNSURE
    }

    /**
     * NoDataException covers four cases: a null location, a non-script class, an unresolved file,
     * and a file with no PSI.
     */
    override fun getSourcePosition(location: Location?): SourcePosition? {
      if (location == null || !isNashornScriptLocation(location)) {
        throw NoDataException.INSTANCE
      }

      getVirtualFile(location)?.let {
        PsiManager.getInstance(debugProcess.project).findFile(it)?.let {
          return SourcePosition.createFromLine(it, location.lineNumber() - 1)
        }
      }
      throw NoDataException.INSTANCE
    }

    /**
     * Throws NoDataException until a class-prepare callback has mapped this file.
     */
    override fun getAllClasses(classPosition: SourcePosition): List<ReferenceType> {
      checkJsFile(classPosition)
      return listOf(mapping[classPosition.file.virtualFile] ?: throw NoDataException.INSTANCE)
    }

    /**
     * Converts the 0-based editor line to the 1-based JDI line, e.g. 4 becomes 5, and asks for
     * locations in the "Java" stratum; missing line information yields an empty list.
     */
    override fun locationsOfLine(type: ReferenceType, position: SourcePosition): List<Location> {
      checkJsFile(position)

      try {
        return DebuggerUtilsAsync.locationsOfLineSync(type, "Java", null, position.line + 1)
      }
      catch (e: AbsentInformationException) {
        return emptyList()
      }
    }

    /**
     * True only when a module is known and the source name maps back through its output to a file
     * under sourceRootForFile.
     */
    private fun isInOutput(vmPath: String, sourceRootForFile: VirtualFile?): Boolean {
      val searchScope = debugProcess.searchScope
      if (searchScope !is DebuggerGlobalSearchScope) {
        return false
      }

      val module = searchScope.getModuleIfAny()
      if (module != null) {
        return getSourceFileByOutput(vmPath, module, sourceRootForFile) != null
      }
      return false
    }

    /**
     * The callback runs for each prepared script class; it records the class against the
     * position's file and notifies the requestor only when the class's source name matches that
     * file.
     */
    override fun createPrepareRequest(requestor: ClassPrepareRequestor, position: SourcePosition): ClassPrepareRequest? {
      checkJsFile(position)

      return debugProcess.requestsManager.createClassPrepareRequest({ debuggerProcess, referenceType ->
        val vmPath: String
        try {
          vmPath = getNormalizedVmPath(referenceType!!) ?: return@createClassPrepareRequest
        }
        catch (ignored: AbsentInformationException) {
          return@createClassPrepareRequest
        }

        // Classes whose source name is "<eval>" or starts with "nashorn:" are never mapped to a
        // file.
        if (vmPath != "<eval>" && !vmPath.startsWith("nashorn:")) {
          val positionFile = position.file.virtualFile
          val sourceRootForFile = ProjectFileIndex.getInstance(debuggerProcess.project).getSourceRootForFile(positionFile)
          // The class matches if its source name resolves through module output, or if the file
          // path ends with it, e.g. /p/src/app.js against "src/app.js"; case is ignored on
          // case-insensitive file systems.
          if (!isInOutput(vmPath, sourceRootForFile) &&
              !(if (positionFile.isCaseSensitive) positionFile.path.endsWith(vmPath) else StringUtilRt.endsWithIgnoreCase(positionFile.path, vmPath))) {
            return@createClassPrepareRequest
          }

          // The mapping is stored before the requestor is notified, so getAllClasses can find the
          // class during that notification.
          mapping[positionFile] = referenceType
          requestor.processClassPrepare(debuggerProcess, referenceType)
        }
      }, NASHORN_SCRIPT_NAME_PATTERN)
    }
  }

  companion object {
    internal val LOG = Logger.getInstance(NashornPositionManagerFactory::class.java)

    /**
     * Nashorn objects and arrays use the generic variable presentation; any other value falls back
     * to the Java presentation, and every frame is evaluated as JavaScript.
     */
    private val DEBUGGER_VIEW_SUPPORT: JavaDebuggerViewSupport = object : JavaDebuggerViewSupport() {
      override fun computeObjectPresentation(value: ObjectValue, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) {
        if (value is NashornObject) {
          VariableView.setObjectPresentation(value, icon, node)
        }
        else {
          super.computeObjectPresentation(value, variable, context, node, icon)
        }
      }

      override fun computeArrayPresentation(value: Value, variable: Variable, context: VariableContext, node: XValueNode, icon: Icon) {
        if (value is NashornArray) {
          VariableView.setArrayPresentation(value, context, icon, node)
        }
        else {
          super.computeArrayPresentation(value, variable, context, node, icon)
        }
      }

      override fun createFrameEvaluator(frame: CallFrameView): XDebuggerEvaluator? {
        return JavaScriptDebuggerEvaluator(frame)
      }
    }

    /**
     * Checks only that the PSI file is a JavaScript file; any such file passes, whatever engine
     * runs it.
     */
    fun isNashornApplicable(position: SourcePosition): Boolean {
      return position.file is JSFile
    }
  }
}
