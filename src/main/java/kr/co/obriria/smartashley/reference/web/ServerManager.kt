/*
 * Builds and starts one HTTP request per account, device, mobile key and log operation against a
 * server base URL chosen at construction. Each request method stores the caller's listener in a
 * shared field, reports "9998" at once when Utils.isAvailableNetwork is false, builds the URL and
 * form pairs, then starts a ServerThread with an anonymous UnionServerManagerListener. That
 * wrapper reads the shared field when ServerThread calls back, so results reach whichever listener
 * the most recent request call on this instance stored. Only sign-up and login inspect the body
 * for an errorCode before forwarding.
 */
package kr.co.obriria.smartashley.reference.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Utils
import org.json.JSONObject

/**
 * Holds one base URL and one current listener, so every request method on an instance shares both
 * fields.
 */
class ServerManager {

    /**
     * Passed to Utils.isAvailableNetwork before every request and handed to each ServerThread.
     */
    internal var mContext: Context
    /**
     * Replaced at the start of every request method and read later by the wrappers, so starting a
     * second request before the first answers redirects the first's callbacks to the second's
     * listener.
     */
    private var mUnionServerManagerListener: UnionServerManagerListener? = null
    /**
     * Endpoint names are appended with plain string concatenation, so this base must already end
     * with a path separator for "join" or "device/..." to form a valid path.
     */
    private var serverUrl = ""

    constructor(mContext: Context) {
        this.mContext = mContext
        // A stored server URL from DataBaseModel wins; only when it is null does isTestMode pick
        // between the two built-in base URLs.
        this.serverUrl = DataBaseModel.getInstance(this.mContext).getServerUrl() ?: if (DataBaseModel.getInstance(this.mContext).isTestMode())
            "http://192.168.30.104:8080/app-api/" else "https://keys.example:8443/app-api/"
    }

    /**
     * Callback contract for callers and for the internal wrappers given to ServerThread; errors
     * arrive as string codes such as "9998", "9999" or the server's errorCode.
     */
    interface UnionServerManagerListener {
        fun onResponse(response: Any)
        fun onErrorResponse(error: String)
    }

    /**
     * Posts email, password, nickname and language to "join" with no access token, and checks the
     * body's errorCode before reporting success.
     */
    fun requestSignUp(pEmail: String, pPassword: String, pNickname: String, pLang: String,
                      pLinsListener: UnionServerManagerListener) {
        this.mUnionServerManagerListener = pLinsListener

        // Without a network the method reports "9998" synchronously to the new listener and starts
        // no thread.
        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "join"
        val pparams = ArrayList<Pair<String, String>>(4)
        pparams.add(Pair<String, String>("email", pEmail))
        pparams.add(Pair<String, String>("passwd", pPassword))
        pparams.add(Pair<String, String>("username", pNickname))
        pparams.add(Pair<String, String>("lang", pLang))

        // Arguments are, in order, context, access token (null here, since sign-up has none), HTTP
        // method, full URL, form pairs and the wrapper listener.
        val st = ServerThread(mContext, null,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    val resStr = response as String
                    // Bodies of three characters or fewer skip JSON parsing and go straight to
                    // onResponse; for example a body of "{}" (length 2) is forwarded as success.
                    if (resStr.length > 3) {
                        try {
                            val json = JSONObject(resStr)
                            // A JSON body without errorCode counts as "0000", so {"ok":true}
                            // succeeds while {"errorCode":"1001"} is reported as
                            // onErrorResponse("1001").
                            val errorcode = json.optString("errorCode", "0000")
                            if ("0000" == errorcode) {
                                // Only the success path is posted to the main looper; the error
                                // and short-body paths call the listener on whatever thread
                                // ServerThread used for this callback.
                                val handler = Handler(Looper.getMainLooper())
                                handler.post(object : Runnable {
                                    override fun run() {
                                        if (mUnionServerManagerListener != null) {
                                            mUnionServerManagerListener!!.onResponse(
                                                response
                                            )
                                        }
                                    }
                                })
                            } else {
                                // The server's own code is passed through unchanged as the error
                                // string.
                                if (mUnionServerManagerListener != null) {
                                    mUnionServerManagerListener!!
                                        .onErrorResponse(errorcode)
                                }
                            }
                        } catch (e: Exception) {
                            // Any parse failure, including a body longer than three characters
                            // that is not a JSON object, becomes error "9999".
                            e.printStackTrace()
                            if (mUnionServerManagerListener != null) {
                                mUnionServerManagerListener!!
                                    .onErrorResponse("9999")
                            }
                        }
                    } else {
                        // Short bodies are forwarded as they are, without any errorCode check.
                        if (mUnionServerManagerListener != null) {
                            mUnionServerManagerListener!!.onResponse(response)
                        }
                    }
                }

                // Transport errors from ServerThread are relayed unchanged.
                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }

            })
        st.start()
    }

    /**
     * Posts credentials, push token and device key to "signin" with no access token; the response
     * check matches sign-up except that success is delivered directly rather than posted to the
     * main looper.
     */
    fun requestLogin(pEmail: String, pPassword: String, pPushtoken: String, pDevicekey: String,
                     pForce: Boolean, pLinsListener: UnionServerManagerListener) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "signin"
        val pparams = ArrayList<Pair<String, String>>(5)
        pparams.add(Pair<String, String>("email", pEmail))
        pparams.add(Pair<String, String>("passwd", pPassword))
        pparams.add(Pair<String, String>("pushtoken", pPushtoken))
        pparams.add(Pair<String, String>("devicekey", pDevicekey))
        // The boolean is sent as the text "Y" or "N", so the "force" field is always present in
        // the form.
        if (pForce) {
            pparams.add(Pair<String, String>("force", "Y"))
        } else {
            pparams.add(Pair<String, String>("force", "N"))
        }

        val st = ServerThread(mContext, null,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    val resStr = response as String
                    if (resStr.length > 3) {
                        try {
                            val json = JSONObject(resStr)
                            val errorcode = json.optString("errorCode", "0000")
                            // Missing or "0000" errorCode means success and the raw string body is
                            // forwarded, not the parsed JSONObject.
                            if ("0000" == errorcode) {
                                if (mUnionServerManagerListener != null) {
                                    mUnionServerManagerListener!!.onResponse(response)
                                }
                            } else {
                                if (mUnionServerManagerListener != null) {
                                    mUnionServerManagerListener!!
                                        .onErrorResponse(errorcode)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            if (mUnionServerManagerListener != null) {
                                mUnionServerManagerListener!!
                                    .onErrorResponse("9999")
                            }
                        }
                    } else {
                        if (mUnionServerManagerListener != null) {
                            mUnionServerManagerListener!!.onResponse(response)
                        }
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }

            })
        st.start()
    }

    /**
     * Posts to "signout" with the access token and no form; both callbacks are relayed unchanged,
     * and a null listener simply drops them.
     */
    fun requestLogout(accessToken: String?, pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "signout"
        // A null params list is passed, unlike the methods that build pairs.
        val st = ServerThread(mContext, accessToken,
            "POST", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Fetches the device list with a GET to "device" using the access token; the same path with
     * POST registers a device in requestRegisterDevice.
     */
    fun requestDeviceList(accessToken: String?, pLinsListener: UnionServerManagerListener) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "device"
        val st = ServerThread(mContext, accessToken,
            "GET", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * GET to "device/groupsub" with the token; the Trace line logs every call, including ones
     * stopped by the network check.
     */
    fun requestDeviceGroupList(accessToken: String?, pLinsListener: UnionServerManagerListener?) {
        Trace.d("requestDeviceGroupList")

        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "device/groupsub"
        val st = ServerThread(mContext, accessToken,
            "GET", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) mUnionServerManagerListener!!.onResponse(
                        response
                    )
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Registers a device by POSTing six form pairs to "device"; values may be null and are passed
     * to ServerThread as given.
     */
    fun requestRegisterDevice(accessToken: String?, pSerialno: String?, pDevicename: String?,
                              devicegroup: String?, devicegroupsub: String?, pMacaddr: String?,
                              pForce: String?, pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "device"
        // No initial capacity is given here, unlike most other methods, which size their lists to
        // the expected pair count.
        val pparams = ArrayList<Pair<String, String?>>()
        pparams.add(Pair<String, String?>("serialno", pSerialno))
        pparams.add(Pair<String, String?>("devicename", pDevicename))
        pparams.add(Pair<String, String?>("macaddr", pMacaddr))
        pparams.add(Pair<String, String?>("force", pForce))
        pparams.add(Pair<String, String?>("devicegroup", devicegroup))
        pparams.add(Pair<String, String?>("devicegroupsub", devicegroupsub))

        val st = ServerThread(mContext, accessToken,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Fetches the mobile keys of one device with a GET to "device/{serialNo}/mobilekey".
     */
    fun requestGetIkeyList(accessToken: String?, serialNo: String?, pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        var url = ""
        try {
            // The serial number is URL-encoded as UTF-8 before it becomes a path segment; for
            // example "A B" becomes "device/A+B/mobilekey". If encoding throws, url stays "" and
            // the request still starts with it.
            url = serverUrl + "device/" + URLEncoder.encode(serialNo, "UTF-8") + "/mobilekey"
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        val st = ServerThread(mContext, accessToken,
            "GET", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Same request as requestGetIkeyList with the query expired=true appended; the listener
     * parameter is non-null here, so the "9998" path calls it without a null check.
     */
    fun requestGetExpiredIkeyList(accessToken: String?, serialNo: String?,
                                  pLinsListener: UnionServerManagerListener) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            mUnionServerManagerListener!!.onErrorResponse("9998")
            return
        }
        var url = ""
        try {
            url = serverUrl + "device/" + URLEncoder.encode(serialNo, "UTF-8") + "/mobilekey?expired=true"
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        val st = ServerThread(mContext, accessToken,
            "GET", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Posts serial number and email to "mobilekey/invalidate" with the token.
     */
    fun requestDeleteMobileKey(accessToken: String?, serialNo: String?, email: String?,
                               pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }
        val url = serverUrl + "mobilekey/invalidate"
        val pparams = ArrayList<Pair<String, String?>>(3)
        pparams.add(Pair<String, String?>("serialno", serialNo))
        pparams.add(Pair<String, String?>("email", email))
        // The request goes out as POST, and the deletion is expressed only by this extra "_method"
        // form field with the value "delete".
        pparams.add(Pair<String, String?>("_method", "delete"))

        val st = ServerThread(mContext, accessToken,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Requests a key issue with a GET to "mobilekey/issue/" carrying the BLE name as a query
     * parameter.
     */
    fun requestDownloadDevice(accessToken: String?, bleName: String?,
                              pLinsListener: UnionServerManagerListener) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        var url = serverUrl + "mobilekey/issue"
        try {
            // Produces "mobilekey/issue/?blename=..." with the slash before the query; the name is
            // URL-encoded, so "Ash 1" is sent as "Ash+1".
            url = url + "/?blename=" + URLEncoder.encode(bleName, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        val st = ServerThread(mContext, accessToken,
            "GET", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Posts email, password and refresh token to "token"; the current access token is also handed
     * to ServerThread.
     */
    fun requestRefreshToken(accessToken: String?, refreshToken: String?, email: String?,
                            password: String?, pLinsListener: UnionServerManagerListener) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "token"
        val pparams = ArrayList<Pair<String, String?>>(4)
        pparams.add(Pair<String, String?>("email", email))
        pparams.add(Pair<String, String?>("passwd", password))
        pparams.add(Pair<String, String?>("refreshtoken", refreshToken))
        // The grant type is fixed to "refresh_token" regardless of the arguments.
        pparams.add(Pair<String, String?>("tokentype", "refresh_token"))

        val st = ServerThread(mContext, accessToken,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Renames or regroups a device with a PUT whose values travel in the query string instead of a
     * form (params is null).
     */
    fun requestModifyDevice(accessToken: String?, serialNo: String?, deviceName: String?,
                            devicegroup: String?, devicegroupsub: String?,
                            pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        var url: String? = null
        try {
            // All four values are URL-encoded separately, so "Front Door" as the name becomes
            // devicename=Front+Door.
            url = serverUrl + "device/" + URLEncoder.encode(serialNo, "UTF-8") + "?devicename=" +
                    URLEncoder.encode(deviceName, "UTF-8") + "&devicegroup=" +
                    URLEncoder.encode(devicegroup, "UTF-8") + "&devicegroupsub=" +
                    URLEncoder.encode(devicegroupsub, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // url stays null only when encoding threw; in that case the caller gets "9999" and no
        // thread starts.
        if (url == null) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9999")
            }
            return
        }
        val st = ServerThread(mContext, accessToken,
            "PUT", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Deletes one device with a DELETE to "device/{serialNo}", encoding the serial number as a
     * path segment.
     */
    fun requestDeleteDevice(accessToken: String?, serialNo: String?,
                            pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        var url: String? = null
        try {
            url = serverUrl + "device/" + URLEncoder.encode(serialNo, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Same guard as requestModifyDevice: an encoding failure leaves url null and yields "9999"
        // with no request sent.
        if (url == null) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9999")
            }
            return
        }
        val st = ServerThread(mContext, accessToken,
            "DELETE", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Issues or extends a mobile key by POSTing seven form pairs to "mobilekey", with the validity
     * bounds and the extend flag passed through as strings.
     */
    fun requestIssueMobileKey(accessToken: String?, serialNo: String?, email: String?, username: String?,
                              userid: String?, bvaliddt: String?, evaliddt: String?, isExtend: String?,
                              pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "mobilekey"
        val pparams = ArrayList<Pair<String, String?>>(6)
        pparams.add(Pair<String, String?>("serialno", serialNo))
        pparams.add(Pair<String, String?>("email", email))
        pparams.add(Pair<String, String?>("username", username))
        pparams.add(Pair<String, String?>("userid", userid))
        pparams.add(Pair<String, String?>("bvaliddt", bvaliddt))
        pparams.add(Pair<String, String?>("evaliddt", evaliddt))
        pparams.add(Pair<String, String?>("extend", isExtend))

        val st = ServerThread(mContext, accessToken,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Uploads logs as one form field "list" whose value the caller has already serialized; this
     * method does not inspect or split it.
     */
    fun requestSendLog(accessToken: String?, logListStr: String?, pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "log"
        val pparams = ArrayList<Pair<String, String?>>(1)
        pparams.add(Pair<String, String?>("list", logListStr))

        val st = ServerThread(mContext, accessToken,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Queries logs with a GET whose begin date, end date and serial number are URL-encoded query
     * parameters.
     */
    fun requestGetLogList(accessToken: String?, begindt: String?, enddt: String?,
                          serialno: String?, pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }
        //        log?begindt={beginDate}&enddt={endDate}&serialno={serialNo}
        var url = ""
        try {
            // Each value is encoded on its own, so a serial "A/1" is sent as serialno=A%2F1 and
            // cannot break the query structure. If encoding throws, url stays "" and the request
            // still starts.
            url = serverUrl + "log?begindt=" + URLEncoder.encode(begindt, "UTF-8") + "&enddt=" +
                    URLEncoder.encode(enddt, "UTF-8") + "&serialno=" +
                    URLEncoder.encode(serialno, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        val st = ServerThread(mContext, accessToken,
            "GET", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Posts the email to "findpassword" without an access token, since the user is not signed in;
     * callbacks are relayed unchanged.
     */
    fun requestFindPassword(email: String, pLinsListener: UnionServerManagerListener) {

        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        val url = serverUrl + "findpassword"
        val pparams = ArrayList<Pair<String, String>>(1)
        pparams.add(Pair<String, String>("email", email))

        val st = ServerThread(mContext, null,
            "POST", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }

            })
        st.start()
    }

    /**
     * Changes a password with a PUT to "users/{userno}" carrying email, current and new password
     * as form pairs.
     */
    fun requestChangePassword(accessToken: String?, userno: String?, email: String?,
                              passwd: String?, newpasswd: String?,
                              pLinsListener: UnionServerManagerListener) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {

            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }

        // userno is appended as it is, with no URL encoding, unlike serialNo in the device
        // methods; a null userno becomes the text "null".
        val url = serverUrl + "users/" + userno

        val pparams = ArrayList<Pair<String, String?>>(3)
        pparams.add(Pair<String, String?>("email", email))
        pparams.add(Pair<String, String?>("passwd", passwd))
        pparams.add(Pair<String, String?>("newpasswd", newpasswd))

        // This is the one PUT that sends a form body; requestModifyDevice's PUT uses only query
        // parameters.
        val st = ServerThread(mContext, accessToken,
            "PUT", url, pparams,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }

    /**
     * Deletes the account with a DELETE to "withdrawal" whose email and password are URL-encoded
     * query parameters rather than a form.
     */
    fun requestWithdrawal(accessToken: String?, email: String?, passwd: String?,
                          pLinsListener: UnionServerManagerListener?) {
        this.mUnionServerManagerListener = pLinsListener

        if (Utils.isAvailableNetwork(mContext) == false) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9998")
            }
            return
        }
        var url: String? = null
        try {
            url = serverUrl + "withdrawal?email=" + URLEncoder.encode(email, "UTF-8") + "&passwd=" +
                    URLEncoder.encode(passwd, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Same null guard as the other DELETE and PUT methods: "9999" when building the URL threw.
        if (url == null) {
            if (mUnionServerManagerListener != null) {
                mUnionServerManagerListener!!.onErrorResponse("9999")
            }
            return
        }
        // The params argument is null because everything the server needs is already in the query
        // string.
        val st = ServerThread(mContext, accessToken,
            "DELETE", url, null,
            object : UnionServerManagerListener {

                override fun onResponse(response: Any) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onResponse(response)
                    }
                }

                override fun onErrorResponse(error: String) {
                    if (mUnionServerManagerListener != null) {
                        mUnionServerManagerListener!!.onErrorResponse(error)
                    }
                }
            })
        st.start()
    }
}
