/*
 * Keeps a local SQLite log of door events in a single table named log with five text columns.
 * Callers build a LogVo and pass it to insertLog, read entries back through allLogs or logCount,
 * and clear the table with removeAllLog. Each accessor opens the database itself, and most of them
 * close it before returning.
 */
package kr.co.obriria.smartashley.common

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import kr.co.obriria.smartashley.structure.LogVo

class DBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null,
  DATABASE_VERSION) {
  /**
   * 가지고 있는 로그의 수를 반환
   * @return int
   */
  val logCount: Int
    get() {
      val sqLiteDatabase = this.readableDatabase
      // COUNT(*) always yields one row, so the loop runs once and count ends as the row total. An
      // empty table gives 0.
      val cursor = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM " + TABLE_LOG, null)
      var count = 0
      cursor?.use {
        count = 0
        while (it.moveToNext()) {
          count = it.getInt(0)
        }
      }
      sqLiteDatabase.close()
      return count
    }
  val allLogs: ArrayList<LogVo>
    get() {
      val list = ArrayList<LogVo>()
      val sqLiteDatabase = writableDatabase
      // Columns are read by position, so the order in this SELECT must match the getString indices
      // below.
      sqLiteDatabase.rawQuery(
        "SELECT blename, email, eventdt, action, result FROM " + TABLE_LOG,
        null
      ).use { cursor ->
        if (cursor.moveToNext()) {
          do {
            list.add(LogVo().apply {
              blename = cursor.getString(0)
              email = cursor.getString(1)
              eventdt = cursor.getString(2)
              action = cursor.getString(3)
              result = cursor.getString(4)
            })
          } while (cursor.moveToNext())
        }
      }
      return list
    }

  override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
    sqLiteDatabase.execSQL("CREATE TABLE $TABLE_LOG($KEY_BLENAME TEXT,$KEY_EMAIL TEXT,$KEY_EVENTDT TEXT,$KEY_ACTION TEXT,$KEY_RESULT TEXT)")
  }

  /**
   * Any version change drops the table and recreates it empty, so every stored log is lost.
   */
  override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_LOG")
    onCreate(sqLiteDatabase)
  }

  /**
   * Log 데이터를 db에 삽입한다.
   * @param logVo
   * @see LogVo
   */
  fun insertLog(logVo: LogVo) {
    val sqLiteDatabase = writableDatabase
    // If setTransactionSuccessful is not reached, endTransaction rolls the insert back. A failed
    // insert therefore leaves no row, and its exception is only printed.
    sqLiteDatabase.beginTransaction()
    try {
      val contentValues = ContentValues().apply {
        put(KEY_BLENAME, logVo.blename)
        put(KEY_EMAIL, logVo.email)
        put(KEY_EVENTDT, logVo.eventdt)
        put(KEY_ACTION, logVo.action)
        put(KEY_RESULT, logVo.result)
      }
      sqLiteDatabase.insert(TABLE_LOG, null, contentValues)
      sqLiteDatabase.setTransactionSuccessful()
    } catch (exception: Exception) {
      exception.printStackTrace()
    } finally {
      sqLiteDatabase.endTransaction()
      sqLiteDatabase.close()
    }
  }

  /**
   * Log 관련 db 데이터를 모두 삭제한다.
   */
  fun removeAllLog() {
    val sqLiteDatabase = writableDatabase
    sqLiteDatabase.delete(TABLE_LOG, null, null)
    sqLiteDatabase.close()
  }

  companion object {
    /**
     * Raising this number triggers onUpgrade, which discards all logs.
     */
    const val DATABASE_VERSION = 1
    const val DATABASE_NAME = "YASUDA"
    const val TABLE_LOG = "log"
    const val KEY_BLENAME = "blename"
    const val KEY_EMAIL = "email"
    const val KEY_EVENTDT = "eventdt"
    const val KEY_ACTION = "action"
    const val KEY_RESULT = "result"
  }
}
