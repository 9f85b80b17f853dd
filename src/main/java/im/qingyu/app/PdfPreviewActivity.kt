/*
 * Shows a local PDF one page at a time as a bitmap scaled to the width of the page view, with
 * previous/next buttons and a page counter. onCreate opens the file read-only into a descriptor
 * and a PdfRenderer, then posts the first render. showPage clamps the index, renders into a fresh
 * bitmap and swaps it in. onDestroy releases the bitmap, renderer and descriptor held in the
 * fields.
 */
package im.qingyu.app

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * PDF 内置预览：分页位图渲染，不依赖第三方阅读器。
 */
class PdfPreviewActivity : AppCompatActivity() {

    /**
     * Intent extra keys: EXTRA_PATH carries a filesystem path, and EXTRA_TITLE carries the header
     * text, which falls back to "PDF" when blank.
     */
    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_TITLE = "title"
    }

    /**
     * Stays null if opening the file failed, which makes showPage return without doing anything.
     */
    private var renderer: PdfRenderer? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var pageIndex = 0
    /**
     * The bitmap currently shown, kept so it can be recycled when it is replaced or when the
     * activity is destroyed.
     */
    private var pageBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_preview)
        val path = intent.getStringExtra(EXTRA_PATH).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        findViewById<TextView>(R.id.pdfTitle).text = title.ifBlank { "PDF" }
        findViewById<ImageButton>(R.id.pdfClose).setOnClickListener { finish() }
        // These buttons can pass out-of-range indices, such as -1 on the first page, because
        // showPage clamps them.
        findViewById<ImageButton>(R.id.pdfPrev).setOnClickListener { showPage(pageIndex - 1) }
        findViewById<ImageButton>(R.id.pdfNext).setOnClickListener { showPage(pageIndex + 1) }

        val file = File(path)
        if (!file.isFile) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(descriptor!!)
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: "无法打开 PDF", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // 延迟到首帧后渲染，避免 ImageView 宽度为 0
        findViewById<ImageView>(R.id.pdfPage).post { showPage(0) }
    }

    private fun showPage(index: Int) {
        val r = renderer ?: return
        if (r.pageCount <= 0) return
        // For a 5-page file, index -1 becomes 0 and index 7 becomes 4.
        pageIndex = index.coerceIn(0, r.pageCount - 1)
        val page = r.openPage(pageIndex)
        try {
            val imageView = findViewById<ImageView>(R.id.pdfPage)
            val vw = imageView.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
            // Fits the page width to the view: a 612-wide page on a 1080 px view gives a scale of
            // about 1.765, so the bitmap is 1080 px wide and keeps the page's aspect ratio.
            // coerceAtLeast(1) prevents division by zero and zero-sized bitmaps.
            val scale = vw.toFloat() / page.width.coerceAtLeast(1)
            val w = (page.width * scale).toInt().coerceAtLeast(1)
            val h = (page.height * scale).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            imageView.setImageBitmap(bmp)
            // The old bitmap is recycled only after the view holds the new one, so the view never
            // draws a recycled bitmap.
            pageBitmap?.recycle()
            pageBitmap = bmp
        } finally {
            // PdfRenderer allows only one open page at a time, so the page is closed even if
            // rendering throws.
            page.close()
        }
        findViewById<TextView>(R.id.pdfPageLabel).text = "${pageIndex + 1} / ${r.pageCount}"
        findViewById<ImageButton>(R.id.pdfPrev).isEnabled = pageIndex > 0
        findViewById<ImageButton>(R.id.pdfNext).isEnabled = pageIndex < r.pageCount - 1
    }

    override fun onDestroy() {
        pageBitmap?.recycle()
        pageBitmap = null
        // The renderer is closed before the descriptor it reads from.
        renderer?.close()
        renderer = null
        descriptor?.close()
        descriptor = null
        super.onDestroy()
    }
}
