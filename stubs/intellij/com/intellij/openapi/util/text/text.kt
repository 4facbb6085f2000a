// Host IDE API stand-in.
package com.intellij.openapi.util.text

object StringUtil {
  fun nullize(text: String?) = text?.ifEmpty { null }
}

object StringUtilRt {
  fun endsWithIgnoreCase(text: String, suffix: String) = text.endsWith(suffix, true)
}
