// Stand-in for the host IDE's API.
package com.intellij.execution

interface CommonProgramRunConfigurationParameters {
  val workingDirectory: String?
}
