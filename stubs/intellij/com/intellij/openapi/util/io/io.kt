// Stand-in for the host IDE's API.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  fun toSystemIndependentName(path: String) = path.replace('\\', '/')

  fun toCanonicalPath(path: String, separator: Char) = File(path).normalize().path.replace(File.separatorChar, separator)
}

object FileUtilRt {
  fun getRelativePath(base: String, file: String, separator: Char) = file.removePrefix(base + separator).takeIf { it != file }
}
