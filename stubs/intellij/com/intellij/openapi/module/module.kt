// Stand-in for the host IDE's API.
package com.intellij.openapi.module

import com.intellij.openapi.vfs.VirtualFile

class Module(val contentRoots: Array<VirtualFile>, val sourceRoots: Array<VirtualFile>, val outputRoots: Array<VirtualFile>)
