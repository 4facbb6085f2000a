// Stand-in for the host IDE's API.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class Project(val baseDir: VirtualFile, vararg val modules: Module)
