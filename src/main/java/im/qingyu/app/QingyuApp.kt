/*
 * Initializes LineManager and then the push registrar once for each process start.
 */
package im.qingyu.app

import android.app.Application

/**
 * 应用入口。
 */
class QingyuApp : Application() {
    override fun onCreate() {
        super.onCreate()
        LineManager.init(this)
        PushRegistrar.init(this)
    }
}
