/*
 * Hands out one shared DBHelper and one shared SharedPreferenceManager per process, each created
 * on first request with that first caller's Context and reused afterwards.
 */
package kr.co.obriria.smartashley.model

import android.content.Context

import kr.co.obriria.smartashley.common.DBHelper
import kr.co.obriria.smartashley.reference.data.SharedPreferenceManager

class DataBaseModel {

    internal var mContext: Context? = null

    companion object {
        private var mDBHelper: DBHelper? = null

        @Volatile
        var instance: SharedPreferenceManager? = null

        @JvmStatic
        fun getDBInstance(mContext: Context): DBHelper {
            // Checked again inside the lock so two threads arriving together cannot both create a
            // helper.
            if (mDBHelper == null) {
                synchronized(this) {
                    if (mDBHelper == null) {
                        mDBHelper = DBHelper(mContext)
                    }
                }
            }
            return mDBHelper!!
        }

        @JvmStatic
        fun getInstance(mContext: Context): SharedPreferenceManager {
            return instance ?: synchronized(this) {
                instance ?: SharedPreferenceManager(mContext).also { instance = it }
            }
        }
    }
}
