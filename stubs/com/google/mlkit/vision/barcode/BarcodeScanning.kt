// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode; its detector is native
// Android code that cannot load here), handing on to ZXing: every code in the bitmap is decoded,
// and the result comes as a real play-services Task.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = more.fold(format) { all, f -> all or f } }

        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> {
        val result = TaskCompletionSource<List<Barcode>>()
        WORKER.execute {
            try {
                result.setResult(decode(image))
            } catch (e: Exception) {
                result.setException(e)
            }
        }
        return result.task
    }

    private fun decode(image: InputImage): List<Barcode> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val wanted = FORMATS.filter { options.formats == Barcode.FORMAT_ALL_FORMATS || options.formats and it.value != 0 }.keys
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to wanted.toList())
        val found = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(source, hints)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return found.distinctBy { it.text to it.barcodeFormat }.map { code ->
            val xs = code.resultPoints.orEmpty().map { it.x.toInt() }
            val ys = code.resultPoints.orEmpty().map { it.y.toInt() }
            // The box spans ZXing's result points, which for a one-dimensional code all lie on one
            // scan line, so its height can be zero, unlike ML Kit's box around the whole code.
            val box = if (xs.isEmpty()) null else Rect(xs.min(), ys.min(), xs.max(), ys.max())
            // Both rawValue and displayValue get the decoded text here, while ML Kit can format
            // displayValue differently by value type.
            Barcode(FORMATS.getValue(code.barcodeFormat), code.text, code.text, VALUE_TYPES[ResultParser.parseResult(code).type] ?: Barcode.TYPE_TEXT, box)
        }
    }

    companion object {
        private val WORKER = Executors.newSingleThreadExecutor { r -> Thread(r, "barcode-scanner").apply { isDaemon = true } }

        private val FORMATS = mapOf(
            BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
            BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93, BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
            BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8, BarcodeFormat.ITF to Barcode.FORMAT_ITF,
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE, BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E, BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
            BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
        )

        private val VALUE_TYPES = mapOf(
            ParsedResultType.ADDRESSBOOK to Barcode.TYPE_CONTACT_INFO, ParsedResultType.EMAIL_ADDRESS to Barcode.TYPE_EMAIL,
            ParsedResultType.ISBN to Barcode.TYPE_ISBN, ParsedResultType.TEL to Barcode.TYPE_PHONE,
            ParsedResultType.PRODUCT to Barcode.TYPE_PRODUCT, ParsedResultType.SMS to Barcode.TYPE_SMS,
            ParsedResultType.TEXT to Barcode.TYPE_TEXT, ParsedResultType.URI to Barcode.TYPE_URL,
            ParsedResultType.WIFI to Barcode.TYPE_WIFI, ParsedResultType.GEO to Barcode.TYPE_GEO,
            ParsedResultType.CALENDAR to Barcode.TYPE_CALENDAR_EVENT,
        )
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
