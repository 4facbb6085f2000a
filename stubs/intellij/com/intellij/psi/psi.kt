// Stand-in for the host IDE's API.
package com.intellij.psi

import com.intellij.lang.javascript.psi.JSFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiManager {
  fun findFile(file: VirtualFile): PsiFile? = if (file.path.endsWith(".js")) JSFile(file) else PsiFile(file)

  companion object {
    fun getInstance(project: Project) = PsiManager()
  }
}
