// Stand-in for the host IDE's API.
package com.intellij.util

enum class ThreeState {
  YES, NO, UNSURE;

  companion object {
    fun fromBoolean(value: Boolean) = if (value) YES else NO
  }
}
