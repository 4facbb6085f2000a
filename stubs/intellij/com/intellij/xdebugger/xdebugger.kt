// Host IDE API stand-in.
package com.intellij.xdebugger

class XDebugSession(val runProfile: Any?)

class XDebugProcess(val session: XDebugSession)
