/*
 * Runs one HTTP request on its own thread and reports the outcome to a
 * ServerManager.UnionServerManagerListener. The constructor opens and configures the connection,
 * setting the timeouts, the method, the token header and the content type, and it keeps the form
 * parameters and the listener. run() is entered through Thread.start(). It writes the parameters
 * as a UTF-8 form body, stores any token the server returns, reads the status and the body, and
 * then calls onResponse or onErrorResponse. Every path clears the listener right after calling it,
 * so one run gives the listener at most one result.
 */
package kr.co.obriria.smartashley.reference.web

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder

import kr.co.obriria.smartashley.common.Trace
import kr.co.obriria.smartashley.model.DataBaseModel

import org.json.JSONException
import org.json.JSONObject

class ServerThread(private val mContext: Context, accessToken: String?, pRequestMethod: String, pUrl: String, nameValuePairs: List<Pair<String, String?>>?, pUnionServerManagerListener: ServerManager.UnionServerManagerListener) : Thread() {

    private var mUnionServerManagerListener : ServerManager.UnionServerManagerListener? = null

    private lateinit var mHttpURLConnection : HttpURLConnection
    private var mNameValuePairs : List<Pair<String, String?>>? = null
    private var mOutputStreamWriter : OutputStreamWriter? = null

    init {

        try {
            mHttpURLConnection = URL(pUrl).openConnection() as HttpURLConnection
            mHttpURLConnection.connectTimeout = CONNECT_TIMEOUT /*miliseconds*/
            mHttpURLConnection.readTimeout = READ_TIMEOUT /*miliseconds*/

            mHttpURLConnection.requestMethod = pRequestMethod

            // A null or empty token sends no header at all, so the server sees the request as
            // having no token.
            if(accessToken != null && accessToken.isNotEmpty()) {
                mHttpURLConnection.setRequestProperty(ServerResponse.XAUTHTOKEN, accessToken)
            }

            // GET gets no extra headers. DELETE is labelled as form-encoded but does not enable
            // output. Every other method, such as POST or PUT, also sets no-cache and doOutput, so
            // that run() can write a body.
            when(pRequestMethod) {
                "GET" -> {
                }

                "DELETE" -> {
                    mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                }

                else -> {
                    mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                    mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache")
                    mHttpURLConnection.doOutput = true
                }
            }

            // Log
            val map: Map<String, List<String>> = mHttpURLConnection.requestProperties
            var builder : StringBuilder
            for (name in map.keys) {
                builder = StringBuilder()
                for (value in map[name]!!) {
                    builder.append("\"").append(value).append("\" ")
                }
                Trace.d(name + " " + builder)
            }

            mNameValuePairs = nameValuePairs
            mUnionServerManagerListener = pUnionServerManagerListener

        } catch (e: ProtocolException) {
            e.printStackTrace()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun run() {
        var responseCode: Int

        try {

            Trace.d("■■■■Connect : [" + mHttpURLConnection.requestMethod + "]" + mHttpURLConnection.url)

            // A body is written only when pairs were supplied. It must be flushed before
            // getHeaderField below, because that call sends the request.
            if(mNameValuePairs != null) {
                val outputStream: OutputStream = mHttpURLConnection.outputStream
                mOutputStreamWriter = OutputStreamWriter(outputStream, "UTF-8")

                val query: String = getURLQuery(mNameValuePairs!!)
                mOutputStreamWriter!!.write(query)
                mOutputStreamWriter!!.flush()
            }


            // The server may return a new token in the response header. Storing it through
            // DataBaseModel keeps the newest value.
            val xauthtoken: String? = mHttpURLConnection.getHeaderField(ServerResponse.XAUTHTOKEN)

            if(xauthtoken != null && xauthtoken.isNotEmpty()) {
                DataBaseModel.getInstance(mContext).setAccessToken(xauthtoken)
            }

            try {
                responseCode = mHttpURLConnection.responseCode
            } catch (ex: IOException) {
                responseCode = mHttpURLConnection.responseCode
            }

            Trace.d("RESPONSECODE : $responseCode")

            when (responseCode) {
                // A 200 response passes its body to onResponse. A 400 or 401 response is parsed as
                // JSON instead. For example, {"errorCode":"E01"} reports "E01", and {} reports
                // "0000".
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    val builder : StringBuilder = StringBuilder()
                    var inputStream : InputStream?
                    var bufferedReader : BufferedReader
                    var line : String?

                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        inputStream = mHttpURLConnection.inputStream

                        bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))

                        // The run block assigns the line and yields it, so the loop stops at the
                        // end of the stream. Each line is stored with "\n", so the text always
                        // ends with a newline.
                        while(run {
                                line = bufferedReader.readLine()
                                line
                            } != null) {
                            builder.append(line + "\n")
                        }

                        line = builder.toString()

                        Trace.d("◀◀◀◀Response : $line")
                        mUnionServerManagerListener?.onResponse(builder.toString())
                        mUnionServerManagerListener = null

                        bufferedReader.close()
                    } else {
                        // No error body reads as an empty one, which is not JSON.
                        inputStream = mHttpURLConnection.errorStream ?: "".byteInputStream()
                        bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))

                        while(run {
                                line = bufferedReader.readLine()
                                line
                            } != null) {
                            builder.append(line + "\n")
                        }

                        line = builder.toString()

                        Trace.d("◀◀◀◀Response : $line")
                        val errorCode : String = JSONObject(line).optString(ServerResponse.ERROCODE, "0000")

                        mUnionServerManagerListener?.onErrorResponse(errorCode)
                        mUnionServerManagerListener = null

                        bufferedReader.close()
                    }
                }

                else -> {
                    // A status with no error body, such as 201 or 204, hands on its body instead.
                    val errorStream = mHttpURLConnection.errorStream ?: mHttpURLConnection.inputStream

                    var builder : StringBuilder = StringBuilder()
                    var bufferedReader = BufferedReader(InputStreamReader(errorStream, "UTF-8"))

                    var line : String? = ""

                    while(run {
                            line = bufferedReader.readLine()
                            line
                        } != null) {
                        builder.append(line + "\n")
                    }

                    line = builder.toString()

                    Trace.d("◀◀◀◀Response : $line")
                    mUnionServerManagerListener?.onResponse(builder.toString())
                    mUnionServerManagerListener = null

                    bufferedReader.close()
                }
            }

            // The writer is closed only when the response path finishes without an exception.
            if(mOutputStreamWriter != null)
                mOutputStreamWriter!!.close()

        } catch (e: JSONException) {
            e.printStackTrace()

            mUnionServerManagerListener?.onErrorResponse("-1")
            mUnionServerManagerListener = null

        } catch (e: IOException) {
            e.printStackTrace()

            mUnionServerManagerListener?.onErrorResponse("999")
            mUnionServerManagerListener = null
        }

        super.run()
    }

    /**
     * Builds an application/x-www-form-urlencoded string in list order. For example,
     * [("a","1"),("b","x y")] gives "a=1&b=x+y", because URLEncoder turns a space into "+". An
     * empty list gives "".
     */
    private fun getURLQuery(params: List<Pair<String, String?>>): String {
        val builder: StringBuilder = StringBuilder()
        var isFirst = true

        for (pair in params) {
            // The "&" goes before every pair except the first, so the string never starts or ends
            // with a separator.
            if (isFirst)
                isFirst = false
            else
                builder.append("&")

            try {
                builder.append(URLEncoder.encode(pair.first, "UTF-8"))
                builder.append("=")
                builder.append(URLEncoder.encode(pair.second, "UTF-8"))

            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }

        Trace.d("▶▶▶▶URLQuery : $builder")
        return builder.toString()
    }

    companion object {
        /**
         * Both limits are in milliseconds. Connecting may take up to 5 s, and each blocking read
         * may take up to another 5 s before an IOException reports "999".
         */
        private const val CONNECT_TIMEOUT = 5000
        private const val READ_TIMEOUT = 5000
    }
}
