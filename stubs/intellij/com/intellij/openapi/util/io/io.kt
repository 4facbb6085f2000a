// Host IDE API stand-in.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  fun toSystemIndependentName(path: String) = path.replace('\\', '/')

  fun toCanonicalPath(path: String, separator: Char) = File(path).normalize().path
}

object FileUtilRt {
  /**
   * Gives null for a file outside base, where IntelliJ returns a path climbing out with "..".
   */
  fun getRelativePath(base: String, file: String, separator: Char) = file.removePrefix(base + separator).takeIf { it != file }
}
