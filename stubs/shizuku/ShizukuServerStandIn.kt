/*
 * Stand-in for the Shizuku server (the Shizuku app on a phone), a host program that is not here.
 * It answers the real Shizuku API (rikka.shizuku.Shizuku) over its binder interface: version and uid,
 * the permission check, a permission request answered as the user would in the confirmation dialog
 * ([userAllows]) and handed to the app's result listeners, and bind/unbind of a user service, which it
 * creates from the component's class inside this process. start() hands its binder to the app, as the
 * Shizuku app does through the app's provider.
 */
package shizuku.standin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuServerStandIn(private val context: Context, @Volatile var userAllows: Boolean = true) : IShizukuService.Stub() {
    private val applications = mutableListOf<IShizukuApplication>()
    private val userServices = mutableMapOf<String, IBinder>()
    @Volatile private var granted = false
    @Volatile private var denied = false

    /** Hands this server's binder to the app's Shizuku API. */
    fun start() = Shizuku.onBinderReceived(this, context.packageName)

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
    override fun getUid() = Binder.getCallingUid()
    override fun getSELinuxContext(): String? = null
    override fun checkPermission(permission: String?) = context.checkCallingOrSelfPermission(permission.orEmpty())
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = denied

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        synchronized(applications) { applications += application }
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, version)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, denied)
        })
    }

    /** The user answers the confirmation with [userAllows]; every attached app hears the result. */
    override fun requestPermission(requestCode: Int) {
        granted = userAllows
        denied = !userAllows
        val reply = Bundle().apply { putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted) }
        synchronized(applications) { applications.toList() }.forEach { it.dispatchRequestPermissionResult(requestCode, reply) }
    }

    /** Creates the user service (Context or no-argument constructor) once per component and tag. */
    override fun addUserService(connection: IShizukuServiceConnection, options: Bundle): Int {
        if (!granted) throw SecurityException("Permission denied")
        val key = key(options)
        val binder = synchronized(userServices) {
            userServices[key] ?: run {
                if (options.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_NO_CREATE)) return -1
                val component = component(options) ?: return -1
                val type = Class.forName(component.className)
                val service = runCatching { type.getConstructor(Context::class.java).newInstance(context) }
                    .getOrElse { type.getConstructor().newInstance() }
                (service as IBinder).also { userServices[key] = it }
            }
        }
        connection.connected(binder)
        return 0
    }

    /** Unbinding with remove set destroys the user service, as the server does, and tells the connection. */
    override fun removeUserService(connection: IShizukuServiceConnection, options: Bundle): Int {
        val binder = synchronized(userServices) { userServices.remove(key(options)) } ?: return -1
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        runCatching { binder.transact(ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy, data, reply, 0) }
        data.recycle(); reply.recycle()
        connection.died()
        return 0
    }

    @Suppress("DEPRECATION")
    private fun component(options: Bundle): ComponentName? =
        if (Build.VERSION.SDK_INT >= 33) options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT, ComponentName::class.java)
        else options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)

    private fun key(options: Bundle) = "${component(options)?.className}:${options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG)}"

    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess = throw UnsupportedOperationException("newProcess")
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) = Unit
    override fun exit() = Unit
    override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit
    override fun dispatchPackageChanged(intent: Intent?) = Unit
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit
}
