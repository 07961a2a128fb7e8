/*
 * Receives the consent resultCode and data Intent that articleOnConsent put as extras, enters the
 * foreground on Android 10+, then calls articleStartCapture, which builds the projection, virtual
 * display and image reader that the capture functions share.
 */
package uts.sdk.modules.gzScreenCaptureKit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * The foreground service Android 10+ requires while the screen is captured; it takes the
 * projection once it runs in the foreground.
 */
class ScreenCaptureService : Service() {
	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getSystemService(NotificationManager::class.java)!!
				.createNotificationChannel(NotificationChannel(TAG, "屏幕录制", NotificationManager.IMPORTANCE_LOW))
			val notification = Notification.Builder(this, TAG)
				.setSmallIcon(android.R.drawable.presence_video_online)
				.setContentTitle("正在录制屏幕")
				.build()
			// The media-projection type has to be in place before articleStartCapture asks for the
			// projection, so this step comes first.
			startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
		}
		@Suppress("DEPRECATION")
		articleStartCapture(intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("data")!!)
		return START_NOT_STICKY
	}
}
