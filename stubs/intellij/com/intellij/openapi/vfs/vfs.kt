// Host IDE API stand-in.
package com.intellij.openapi.vfs

import java.io.File

data class VirtualFile(val path: String) {
  /**
   * Fixed to true here; IntelliJ reports the case sensitivity of the file's own file system.
   */
  val isCaseSensitive = true

  fun findFileByRelativePath(relativePath: String) = VfsUtil.findFileByIoFile(File(path, relativePath), false)
}

object VfsUtil {
  fun findFileByIoFile(file: File, refresh: Boolean) = if (file.exists()) VirtualFile(file.canonicalPath) else null
}
