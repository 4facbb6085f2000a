// Host IDE API stand-in.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class Project(val baseDir: VirtualFile, val modules: List<Module>)
