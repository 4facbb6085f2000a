// Host IDE API stand-in.
package com.intellij.openapi.module

import com.intellij.openapi.vfs.VirtualFile

class Module(val contentRoots: Array<VirtualFile>, val sourceRoots: Array<VirtualFile>, val outputRoots: Array<VirtualFile>)
