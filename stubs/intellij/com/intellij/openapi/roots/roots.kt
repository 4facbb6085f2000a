// Host IDE API stand-in.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager(module: Module) {
  val sourceRoots = module.sourceRoots
  val contentRoots = module.contentRoots

  companion object {
    fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

class CompilerModuleExtension(private val module: Module) {
  /**
   * Ignores includeTests, unlike IntelliJ, which adds test output roots only when it is true.
   */
  fun getOutputRoots(includeTests: Boolean) = module.outputRoots

  companion object {
    fun getInstance(module: Module): CompilerModuleExtension? = CompilerModuleExtension(module)
  }
}

class ProjectFileIndex(private val project: Project) {
  fun getSourceRootForFile(file: VirtualFile) = project.modules.flatMap { it.sourceRoots.asList() }.firstOrNull { file.path.startsWith(it.path + "/") }

  companion object {
    fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}
