// Stand-in for the Sunmi printer service's AIDL interface (a device that no registry serves).
// A printer service is a local binder extending IWoyouService.Stub; asInterface hands it back.
package woyou.aidlservice.jiuiv5

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IWoyouService : IInterface {
    fun printerInit(callback: ICallback?)
    fun enterPrinterBuffer(clean: Boolean)
    fun exitPrinterBuffer(commit: Boolean)
    fun sendRAWData(data: ByteArray, callback: ICallback?)
    fun setAlignment(alignment: Int, callback: ICallback?)
    fun printBitmap(bitmap: Bitmap, callback: ICallback?)
    fun printBitmapCustom(bitmap: Bitmap, type: Int, callback: ICallback?)
    fun lineWrap(n: Int, callback: ICallback?)
    val printerModal: String

    abstract class Stub : Binder(), IWoyouService {
        init { attachInterface(this, DESCRIPTOR) }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"

            @JvmStatic
            fun asInterface(binder: IBinder?): IWoyouService? =
                binder?.queryLocalInterface(DESCRIPTOR) as? IWoyouService
        }
    }
}
