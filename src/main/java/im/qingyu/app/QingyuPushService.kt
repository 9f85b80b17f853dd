/*
 * Subclasses the Getui SDK PushService unchanged, giving the app its own service class.
 */
package im.qingyu.app

import com.igexin.sdk.PushService

class QingyuPushService : PushService()
