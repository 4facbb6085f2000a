// Host IDE API stand-in.
package org.jetbrains.io

import com.intellij.openapi.vfs.VfsUtil
import java.io.File

object LocalFileFinder {
  fun findFile(path: String) = File(path).takeIf { it.isAbsolute }?.let { VfsUtil.findFileByIoFile(it, false) }
}
