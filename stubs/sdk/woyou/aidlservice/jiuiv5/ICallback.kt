// Stand-in for the Sunmi printer service's callback interface (a device's AIDL that no registry
// serves). Only a local binder is supported: the service and the app share the process.
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface ICallback : IInterface {
    fun onRunResult(isSuccess: Boolean)
    fun onReturnString(result: String?)
    fun onRaiseException(code: Int, msg: String?)
    fun onPrintResult(code: Int, msg: String?)

    abstract class Stub : Binder(), ICallback {
        init { attachInterface(this, DESCRIPTOR) }

        override fun asBinder(): IBinder = this

        companion object {
            const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback"
        }
    }
}
