// Host IDE API stand-in.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile {
  private final VirtualFile virtualFile;

  public PsiFile(VirtualFile virtualFile) {
    this.virtualFile = virtualFile;
  }

  public VirtualFile getVirtualFile() {
    return virtualFile;
  }
}
