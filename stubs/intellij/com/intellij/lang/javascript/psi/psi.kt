// Host IDE API stand-in.
package com.intellij.lang.javascript.psi

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class JSFile(file: VirtualFile) : PsiFile(file)
