// Host IDE API stand-in.
package com.intellij.util

enum class ThreeState {
  YES, NO, UNSURE;

  companion object {
    fun fromBoolean(value: Boolean) = if (value) YES else NO
  }
}
