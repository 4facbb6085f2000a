// Host IDE API stand-in.
package com.intellij.psi

import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object PsiManager {
  /**
   * Picks JSFile by the .js suffix alone, where IntelliJ chooses the PSI by the registered file
   * type.
   */
  fun findFile(file: VirtualFile): PsiFile? = if (file.path.endsWith(".js")) JSFile(file) else PsiFile(file)

  fun getInstance(project: Project) = this
}
