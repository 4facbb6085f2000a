// Stand-in for the host IDE's API.
package com.intellij.xdebugger

class XDebugSession(val runProfile: Any?)

class XDebugProcess(val session: XDebugSession)
