/*
 * Wraps android.util.Log under the tag SmartAshley and prefixes each message with the source file
 * and line of its caller. isLogEnabled is false, so every method returns without logging. The e
 * and w methods also append the file and line one frame further up, which shows two call sites.
 */
package kr.co.obriria.smartashley.common

import android.util.Log

object Trace {
  private val isLogEnabled = false

  private val TAG = "SmartAshley"

  fun e(str: String) {
    if (isLogEnabled) {
      // A new Exception captures the current stack: index 0 is this method, index 1 its caller,
      // and index 2 the caller's caller.
      val exception = Exception()

      val firstStack = exception.stackTrace[1]
      val secondStack = exception.stackTrace[2]

      Log.e(TAG, String.format("[%s : %s] %s %s %s",
          firstStack.fileName, firstStack.lineNumber,
          secondStack.fileName, secondStack.lineNumber, str))
    }
  }

  fun w(str: String) {
    if (isLogEnabled) {
      val exception = Exception()

      val firstStack = exception.stackTrace[1]
      val secondStack = exception.stackTrace[2]

      Log.w(TAG, String.format("[%s : %s] %s %s %s",
          firstStack.fileName, firstStack.lineNumber,
          secondStack.fileName, secondStack.lineNumber, str))
    }
  }

  fun i(str: String) {
    if (isLogEnabled) {
      val exception = Exception()
      // Only the direct caller is reported, for example as [Main.kt : 42] message.
      val element = exception.stackTrace[1]
      Log.i(TAG, String.format("[%s : %d] %s",
          element.fileName, element.lineNumber, str))
    }
  }

  fun d(str: String) {
    if (isLogEnabled) {
      val exception = Exception()
      val element = exception.stackTrace[1]
      Log.d(TAG, String.format("[%s : %d] %s",
          element.fileName, element.lineNumber, str))
    }
  }

  fun v(str: String) {
    if (isLogEnabled) {
      val exception = Exception()
      val element = exception.stackTrace[1]
      Log.v(TAG, String.format("[%s : %d] %s",
          element.fileName, element.lineNumber, str))
    }
  }
}
