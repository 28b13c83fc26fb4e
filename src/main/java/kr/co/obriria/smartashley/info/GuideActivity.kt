/*
 * Displays one of two PDF user guides, picked by the GUIDE string extra, in a PDFView read
 * straight from a raw resource, and finishes at once when the extra is missing or unknown. The
 * share button has getFile copy the same resource into the cache directory, wraps that file in a
 * FileProvider URI whose authority is the package name followed by .provider, and hands it to a
 * chooser as an ACTION_SEND of type application/pdf. The guide names must match in both the
 * display branch and getFile.
 */
package kr.co.obriria.smartashley.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.core.content.FileProvider

import com.github.barteksc.pdfviewer.PDFView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kr.co.obriria.smartashley.R

class GuideActivity : Activity() {
    companion object {
        const val REQUESTCODE_EMAIL = 1
    }

    /**
     * Holds the cache file from the last getFile call; each call overwrites it.
     */
    private var tempFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<Button>(R.id.btnBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        val guide = intent.getStringExtra("GUIDE")

        if (guide != null) when (guide) {
            "SmartAshley" -> {
                // Each branch opens the raw resource as a stream that PDFView loads directly, with
                // no file copy.
                findViewById<PDFView>(R.id.pdfView).fromStream(resources.openRawResource(R.raw.ydl100sf)).load()
            }
            "SmartAshley + F" -> {
                findViewById<PDFView>(R.id.pdfView).fromStream(resources.openRawResource(R.raw.ydl100fp)).load()
            }
            else -> {
                finish()
            }
        } else {
            finish()
        }



        findViewById<Button>(R.id.btnShare).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    var uriFile =
                        FileProvider.getUriForFile(
                            this@GuideActivity,
                            "$packageName.provider",
                            getFile(guide) ?: throw NullPointerException()
                        )
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_STREAM, uriFile)
                    intent.type = "application/pdf"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)

                    startActivityForResult(
                        Intent.createChooser(intent, "Share PDF to..."), REQUESTCODE_EMAIL
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    // copies the selected guide from the raw resources into the cache directory
    private fun getFile(guide:String?): File? {
        try {
            val inputStream: InputStream
            when (guide) {
                "SmartAshley" -> {
                    inputStream = this@GuideActivity.resources.openRawResource(R.raw.ydl100sf)
                    tempFile = File("$cacheDir/ydl100sf.pdf")
                }
                "SmartAshley + F" -> {
                    inputStream = this@GuideActivity.resources.openRawResource(R.raw.ydl100fp)
                    tempFile = File("$cacheDir/ydl100fp.pdf")
                }
                else->{
                    return null
                }
            }
            // A file already in the cache is reused as it is, so only the first share of each
            // guide copies it.
            if (tempFile == null || !tempFile!!.exists()) {
                val fileOutputStream = FileOutputStream(tempFile)
                // Copies in chunks of up to 1024 bytes while the stream reports bytes available,
                // writing only the count that each read returned.
                while (inputStream.available() > 0) {
                    val data = ByteArray(1024)
                    val count = inputStream.read(data)
                    if (count > 0) {
                        fileOutputStream.write(data, 0, count)
                    }
                }
                fileOutputStream.flush()
                fileOutputStream.close()
            }
            inputStream.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: IOException) {
            e.printStackTrace()
            // A copy cut short is not kept, so the next share copies it again.
            tempFile?.delete()
            return null
        }
        return tempFile
    }


}
