/*
 * Presents a device's mobile keys and access log and exports the log as CSV. Each public request
 * shows loading, then calls APIModel on a new thread with the current device's serial number.
 * Results come back through onResponse or onErrorResponse, keyed by request type. Those callbacks
 * hide loading, turn the JSON arrays into MobileKeyVo or LogVoResponse lists and hand them to the
 * View. A successful delete starts a fresh key-list request, and makeCSV writes an already loaded
 * log list to a cache file on its own thread.
 */
package kr.co.obriria.smartashley.main.ikey

import android.content.Context
import android.content.DialogInterface
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.model.APIModel
import kr.co.obriria.smartashley.reference.ExtentionJSONObject
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.structure.LogVoResponse
import kr.co.obriria.smartashley.structure.MobileKeyVo
import org.json.JSONArray

class IkeyPresenter(internal var mContext: Context, internal var view: View) : APIModel.ApiConstract {

	/**
	 * The presenter passes itself as the ApiConstract, so every request started below reports back
	 * through onResponse or onErrorResponse with the same REQUEST_API_TYPE it was sent with.
	 */
	private var apiModel = APIModel(mContext, this)
	var isExpired = false

	interface View {
		fun showLoading()
		fun hideLoading()
		fun showMessage(message: String)
		fun showToastPopup(message: String)
		fun showErrorMessage(message: String)
		fun showErrorMessage(message: String, listener: DialogInterface.OnClickListener?)
		fun onSuccessGetMobileKeyList(mobileKeyList: ArrayList<MobileKeyVo>)
		fun onSuccessGetLogList(logList: ArrayList<LogVoResponse>)
		fun setEditMode(isEditMode: Boolean)
		fun hideRefreshingMobileKey()
		fun hideRefreshingLog()
		fun onSuccessMakeCSV(file: File)
	}

	fun getIkeyList() {
		view.showLoading()
		// CURRENT_DEVICE is force-unwrapped inside the worker thread, so with no device selected
		// the exception is thrown there, after showLoading has already run.
		Thread(Runnable { apiModel.getIkeyList(BaseValue.REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST, BaseApplication.CURRENT_DEVICE!!.serialno) }).start()
	}

	/**
	 * 만료키 조회
	 */
	fun getExpiredIkeyList() {
		view.showLoading()
		Thread(Runnable { apiModel.getExpiredIkeyList(BaseValue.REQUEST_API_TYPE.TYPE_API_GET_EXPIRED_IKEY_LIST, BaseApplication.CURRENT_DEVICE!!.serialno) }).start()
	}

	fun deleteMobilekey(email: String) {
		view.showLoading()
		Thread(Runnable { apiModel.deleteMobilekey(BaseValue.REQUEST_API_TYPE.TYPE_API_DELETE_MOBILEKEY, BaseApplication.CURRENT_DEVICE!!.serialno, email) }).start()
	}

	fun getLogList(begindt: String, enddt: String) {
		view.showLoading()

		// Both range bounds go from local time to GMT before sending, and onResponse converts each
		// returned eventdt back with convertGMTToLocal.
		Thread(Runnable { apiModel.getLogList(BaseValue.REQUEST_API_TYPE.TYPE_API_GET_LOGLIST, Utils.convertLocalToGMT(begindt), Utils.convertLocalToGMT(enddt), BaseApplication.CURRENT_DEVICE!!.serialno) }).start()

	}

	fun makeCSV(logList: ArrayList<LogVoResponse>) {
		view.showLoading()

		// The file is built off the main thread, and the view callbacks below are called from this
		// worker thread.
		Thread(Runnable {
			val csvFile = makeFile(logList)

			view.hideLoading()
			if (csvFile == null) {
				view.showMessage(mContext.getString(R.string.errorMakingCSV))
			} else {
				view.onSuccessMakeCSV(csvFile)
			}
		}).start()
	}

	/**
	 * Writes keyLog.csv in the cache directory, replacing any earlier export, and returns that
	 * file, or null if any step throws. The file holds a header row and then one row per log
	 * entry, each row ended by "\r".
	 */
	private fun makeFile(logList: ArrayList<LogVoResponse>): File? {
		var file: File? = null
		var fos: FileOutputStream? = null
		try {
			val dir = mContext.cacheDir
			file = File(dir.absolutePath + "/keyLog.csv")
			fos = FileOutputStream(file)
			val sb = StringBuffer()
			sb.append("Date").append(",")
			sb.append("UserName").append(",")
			sb.append("Result").append(",")
			sb.append("Email").append(",")
			sb.append("DeviceName").append(",")
			sb.append("SerialNo").append("\r")
			for (vo in logList) {
				val eventDT = vo.eventdt
				// eventdt must be a 14-character yyyyMMddHHmmss string. Characters 0-7 become
				// year.month.day and characters 8-13 become hh:mm:ss. A shorter or null value
				// throws, the catch below handles it, and no file is returned.
				val eventYYYYMMDD = eventDT!!.substring(0, 4) + "." + eventDT.substring(4, 6) + "." + eventDT.substring(6, 8)
				val eventHHMMSS = eventDT.substring(8, 10) + ":" + eventDT.substring(10, 12) + ":" + eventDT.substring(12, 14)
				sb.append("$eventYYYYMMDD $eventHHMMSS").append(",")
				sb.append(vo.username).append(",")
				// A result of "0" is written as Success. Any other value, including an empty
				// string, is written as Fail.
				if ("0" == vo.result) {
					sb.append("Success")
				} else {
					sb.append("Fail")
				}
				sb.append(",")
				sb.append(vo.email).append(",")
				sb.append(vo.devicename).append(",")
				sb.append(vo.serialno).append("\r")
			}
			// The byte encoding follows the device locale string: "ko_KR" gives EUC-KR, "ja_JP"
			// gives Shift_JIS, and anything else, such as a bare "ko", stays UTF-8.
			val pref = mContext.resources.configuration.locale.toString()
			var charset = Charset.forName("utf-8")
			when (pref) {
				"ko_KR" -> charset = Charset.forName("euc-kr")
				"ja_JP" -> charset = Charset.forName("Shift_JIS")
			}
			fos.write(sb.toString().toByteArray(charset))
			fos.close()
		} catch (e: Exception) {
			e.printStackTrace()
			fos?.close()
			file = null
		}

		return file
	}

	override fun onResponse(type: BaseValue.REQUEST_API_TYPE, response: Any?) {
		view.hideLoading()
		val responseData = response as String?
		when (type) {
			BaseValue.REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST -> {
				// Any parse failure below shows error code "102" rather than the raw exception.
				view.hideRefreshingMobileKey()
				try {
					val array = JSONArray(responseData)

					val responseList = ArrayList<MobileKeyVo>()

					if (array.length() > 0) {
						for (i in 0 until array.length()) {
							val jobj = array.getJSONObject(i)

							val obj = ExtentionJSONObject(jobj.toString())

							val keyno = obj.optString("keyno")
							val email = obj.optString("email")
							val username = obj.optString("username")

							// pad dates to yyyyMMddHHmm before appending seconds
							var begindt = obj.optString("bvaliddt")
							// Dates are padded with zeros to 12 characters, and then "00" seconds
							// are added. For example, a 10-character value gains two zeros and
							// then "00", reaching 14 characters for convertGMTToLocal. Values
							// already 12 or more characters long are left unpadded.
							while (begindt.length < 12) {
								begindt += "0"
							}
							var enddt = obj.optString("evaliddt")
							while (enddt.length < 12) {
								enddt += "0"
							}

							val vo = MobileKeyVo(
									keyno, email, username,
									Utils.convertGMTToLocal(begindt + "00"),
									Utils.convertGMTToLocal(enddt + "00"))
							// A key whose username is "Me" goes to index 0 and the others keep
							// server order. If several entries are "Me", the last one parsed ends
							// up first.
							if ("Me" == username) {
								responseList.add(0, vo)
							} else {
								responseList.add(vo)
							}
						}
						view.onSuccessGetMobileKeyList(responseList)
					} else {
						view.onSuccessGetMobileKeyList(responseList)
					}
				} catch (e: Exception) {
					view.showErrorMessage("102")
				}
			}
			// Expired keys are parsed exactly like the active list and delivered through the same
			// onSuccessGetMobileKeyList callback.
			BaseValue.REQUEST_API_TYPE.TYPE_API_GET_EXPIRED_IKEY_LIST -> {
				view.hideRefreshingMobileKey()

				try {
					val array = JSONArray(responseData)
					val responseList = ArrayList<MobileKeyVo>()

					if (array.length() > 0) {
						for (i in 0 until array.length()) {
							val jobj = array.getJSONObject(i)

							val obj = ExtentionJSONObject(jobj.toString())

							val keyno = obj.optString("keyno")
							val email = obj.optString("email")
							val username = obj.optString("username")

							// pad dates to yyyyMMddHHmm before appending seconds
							var begindt = obj.optString("bvaliddt")
							while (begindt.length < 12) {
								begindt += "0"
							}
							var enddt = obj.optString("evaliddt")
							while (enddt.length < 12) {
								enddt += "0"
							}

							val vo = MobileKeyVo(
									keyno, email, username,
									Utils.convertGMTToLocal(begindt + "00"),
									Utils.convertGMTToLocal(enddt + "00"))
							if ("Me" == username) {
								responseList.add(0, vo)
							} else {
								responseList.add(vo)
							}
						}
						view.onSuccessGetMobileKeyList(responseList)
					} else {
						view.onSuccessGetMobileKeyList(responseList)
					}
				} catch (e: java.lang.Exception) {
					view.showErrorMessage("102")
				}


			}
			BaseValue.REQUEST_API_TYPE.TYPE_API_DELETE_MOBILEKEY -> {
				view.showMessage(mContext.getString(R.string.msg_successRemoveMobilekey))
				view.setEditMode(false)
				// After a delete, edit mode is turned off and the full key list is requested
				// again, which shows loading a second time.
				getIkeyList()
			}
			BaseValue.REQUEST_API_TYPE.TYPE_API_GET_LOGLIST -> {
				view.hideRefreshingLog()
				try {
					val array = JSONArray(responseData)

					val responseList = ArrayList<LogVoResponse>()

					if (array.length() > 0) {
						for (i in 0 until array.length()) {
							val jobj = array.getJSONObject(i)

							val obj = ExtentionJSONObject(jobj.toString())

							val serialno = obj.optString("serialno")
							val devicename = obj.optString("devicename")
							val eventdt = obj.optString("eventdt")
							val action = obj.optString("action")
							val result = obj.optString("result")
							val username = obj.optString("username")
							val email = obj.optString("email")

							val vo = LogVoResponse()
							vo.serialno = serialno
							vo.devicename = devicename
							// Storing the local-time form here is what makeFile later slices into
							// date and time columns.
							vo.eventdt = Utils.convertGMTToLocal(eventdt)
							vo.action = action
							vo.result = result
							vo.username = username
							vo.email = email
							responseList.add(vo)
						}

						view.onSuccessGetLogList(responseList)
					} else {
						view.onSuccessGetLogList(responseList)
					}

				} catch (e: java.lang.Exception) {
					view.showErrorMessage("102")
				}
			}
		}
	}

	/**
	 * Each failure goes to an error dialog by request type. The list requests also stop their
	 * pull-to-refresh indicators, while a failed delete only shows the error.
	 */
	override fun onErrorResponse(type: BaseValue.REQUEST_API_TYPE, error: String) {
		view.hideLoading()
		when (type) {
			BaseValue.REQUEST_API_TYPE.TYPE_API_GET_IKEY_LIST -> {
				view.hideRefreshingMobileKey()
				view.showErrorMessage(error)
			}
			BaseValue.REQUEST_API_TYPE.TYPE_API_GET_EXPIRED_IKEY_LIST -> {
				view.hideRefreshingMobileKey()
				view.showErrorMessage(error)
			}
			BaseValue.REQUEST_API_TYPE.TYPE_API_GET_LOGLIST -> {
				view.hideRefreshingLog()
				view.showErrorMessage(error)
			}
			BaseValue.REQUEST_API_TYPE.TYPE_API_DELETE_MOBILEKEY -> view.showErrorMessage(error)
		}

	}
}
