// Host IDE API stand-in.
package com.intellij.execution

interface CommonProgramRunConfigurationParameters {
  val workingDirectory: String?
}
