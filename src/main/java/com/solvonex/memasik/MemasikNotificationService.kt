/*
 * Receives Firebase Cloud Messaging pushes and turns each one into at most one system
 * notification, and sends refreshed push tokens to the server. onMessageReceived passes every
 * message to showMessageNotification. That method picks the text and the activity to open from the
 * data payload's type, or uses the notification body when the payload is empty. A notification is
 * posted only when a target intent is left at the end, so leaving the intent null is how a case
 * suppresses display. onNewToken checks the stored account in AppPreferences, and
 * AccountUpdateListener writes the server's reply back into it.
 */
package com.solvonex.memasik

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.VolleyError
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solvonex.memasik.activity.DrawActivity
import com.solvonex.memasik.activity.MessagesActivity
import com.solvonex.memasik.activity.NewNavigationActivity
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.RequestManager
import com.solvonex.memasik.api.response.AccountResponse

import java.util.Locale

import storage.AppPreferences

class MemasikNotificationService : FirebaseMessagingService() {
    private fun showMessageNotification(remoteMessage: RemoteMessage) {
        val appPreferences = AppPreferences(this)
        val builder: NotificationCompat.Builder
        var notificationIntent:Intent?=null
        
        // On Android O and later a notification must name a channel, so there the builder is bound
        // to NOTIFICATION_CHANNEL_ID; the channel itself is created just before posting.
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else {
            NotificationCompat.Builder(this)
        }
        
        // An empty data map means a plain notification message: its body fills both the collapsed
        // text and the expanded big-text style, and a tap opens DrawActivity.
        if (remoteMessage.data.size == 0) {
            builder.setSmallIcon(notificationIcon)
                    .setContentTitle(resources.getString(R.string.app_name))
                    .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(remoteMessage.notification!!.body))
                    .setContentText(remoteMessage.notification!!.body)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
            notificationIntent = Intent(this, DrawActivity::class.java)
        } else {
            // With a data payload and a type key, the type picks the text and the extras; a type
            // not listed in the when below leaves the intent null, so nothing is posted.
            val type = remoteMessage.data["type"]
            if (type != null) {
                when (type) {
                    "send_coins" -> {
                        // The type and sender nickname travel as extras so NewNavigationActivity
                        // can route the tap. The text joins payload fields with localized words,
                        // e.g. nickname "bob" and coins "5" give "bob", sent_you, "5",
                        // Memecoins_str, with_message and the message, separated by single spaces.
                        notificationIntent = Intent(this, NewNavigationActivity::class.java)
                        notificationIntent.putExtra("type", type)
                        notificationIntent.putExtra("nickname", remoteMessage.data["nickname"])
                        val string = remoteMessage.data["nickname"] +
                            " " + resources.getString(R.string.sent_you) +  " " + remoteMessage.data["coins"]  + " " + resources.getString(R.string.Memecoins_str) + " " + resources.getString(R.string.with_message) + " " + remoteMessage.data["message"]
                        builder.setSmallIcon(notificationIcon)
                            .setContentTitle(resources.getString(R.string.app_name))
                            .setStyle(NotificationCompat.BigTextStyle().bigText(string)
                            )
                            .setContentText(string)
                            .setChannelId(NOTIFICATION_CHANNEL_ID)
                    }
                    "post_commented" -> {
                        notificationIntent = Intent(this, NewNavigationActivity::class.java)
                        notificationIntent.putExtra("type", type)
                        notificationIntent.putExtra("post_id", remoteMessage.data["post_id"])
                        notificationIntent.putExtra("nickname", remoteMessage.data["nickname"])
                        // Returning here skips posting entirely when the commenter's nickname
                        // equals the signed-in account's, so users get no notice of their own
                        // comments.
                        if(remoteMessage.data["nickname"]==appPreferences.account.nickname)
                            return

                        val string = remoteMessage.data["nickname"] +
                                " " + resources.getString(R.string.commented_your_post)
                        builder.setSmallIcon(notificationIcon)
                                .setContentTitle(resources.getString(R.string.app_name))
                                .setStyle(NotificationCompat.BigTextStyle().bigText(string)
                                )
                                .setContentText(string)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                    }
                    "mention_in_comment" -> {
                        // Same extras and layout as a comment notice, but this case has no
                        // own-nickname check, so every mention is shown.
                        notificationIntent = Intent(this, NewNavigationActivity::class.java)
                        notificationIntent.putExtra("type", type)
                        notificationIntent.putExtra("post_id", remoteMessage.data["post_id"])
                        notificationIntent.putExtra("nickname", remoteMessage.data["nickname"])

                        val string = remoteMessage.data["nickname"] +
                                " " + resources.getString(R.string.mentioned_you_in_a_comment)
                        builder.setSmallIcon(notificationIcon)
                                .setContentTitle(resources.getString(R.string.app_name))
                                .setStyle(NotificationCompat.BigTextStyle().bigText(string)
                                )
                                .setContentText(string)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                    }
                    "post_upvoted" -> {
                        notificationIntent = Intent(this, NewNavigationActivity::class.java)
                        notificationIntent.putExtra("type", type)
                        notificationIntent.putExtra("post_id", remoteMessage.data["post_id"])
                        notificationIntent.putExtra("nickname", remoteMessage.data["nickname"])
                        val string = remoteMessage.data["nickname"] +
                                " " + resources.getString(R.string.liked_your_post)
                        builder.setSmallIcon(notificationIcon)
                                .setContentTitle(resources.getString(R.string.app_name))
                                .setStyle(NotificationCompat.BigTextStyle().bigText(string)
                                )
                                .setContentText(string)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                    }
                    "reward_for_activity_10" -> {
                        // The three reward types carry only the type extra and a fixed localized
                        // text; they differ only in which string resource is shown.
                        notificationIntent = Intent(this, NewNavigationActivity::class.java)
                        notificationIntent.putExtra("type", type)
                        val string = resources.getString(R.string.Reward_for_posting)
                        builder.setSmallIcon(notificationIcon)
                                .setContentTitle(resources.getString(R.string.app_name))
                                .setStyle(NotificationCompat.BigTextStyle().bigText(string)
                                )
                                .setContentText(string)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                    }
                    "reward_for_activity_11" -> {
                        notificationIntent = Intent(this, NewNavigationActivity::class.java)
                        notificationIntent.putExtra("type", type)
                        val string = resources.getString(R.string.Reward_for_commenting)
                        builder.setSmallIcon(notificationIcon)
                                .setContentTitle(resources.getString(R.string.app_name))
                                .setStyle(NotificationCompat.BigTextStyle().bigText(string)
                                )
                                .setContentText(string)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                    }
                    "reward_for_activity_12" -> {
                        notificationIntent = Intent(this, NewNavigationActivity::class.java)
                        notificationIntent.putExtra("type", type)
                        val string = resources.getString(R.string.Reward_for_voting)
                        builder.setSmallIcon(notificationIcon)
                                .setContentTitle(resources.getString(R.string.app_name))
                                .setStyle(NotificationCompat.BigTextStyle().bigText(string)
                                )
                                .setContentText(string)
                                .setChannelId(NOTIFICATION_CHANNEL_ID)
                    }
                    "private_message" -> {
                        // When the foreground activity reported by MemasikApplication is a
                        // MessagesActivity, no tap intent is created and no notification is
                        // posted; the in-app broadcast below still delivers the message.
                        val currentActivity: Activity? = (this.applicationContext as MemasikApplication).currentActivity()
                        var done=false

                        if(currentActivity != null) {

                            if (currentActivity is MessagesActivity)
                                done = true

                        }

                        if(!done) {
                            notificationIntent = Intent(this, NewNavigationActivity::class.java)
                            notificationIntent.putExtra("text", remoteMessage.data["text"])
                            notificationIntent.putExtra("link", remoteMessage.data["link"])
                            notificationIntent.putExtra("account_id", remoteMessage.data["account_id"])
                        }

                        // This local broadcast goes out in every private_message case, muted or
                        // not, so receivers for IntentMessage in this process see each incoming
                        // message with its nickname, text, link, sender id and creation time.
                        val intent = Intent("IntentMessage")
                        intent.putExtra("nickname", remoteMessage.data["nickname"])
                        intent.putExtra("text", remoteMessage.data["text"])
                        intent.putExtra("link", remoteMessage.data["link"])
                        intent.putExtra("account_id", remoteMessage.data["account_id"])
                        intent.putExtra("createdAt", remoteMessage.data["createdAt"])
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

                        // A muted conversation is found by the sender's account_id parsed as an
                        // integer; clearing the intent suppresses the notification even when one
                        // was created above.
                        val mutedDialogs = appPreferences.mutedDialogs
                        if (mutedDialogs != null && mutedDialogs.dialogsIds.contains(Integer.valueOf(remoteMessage.data["account_id"]))) {
                            //muted
                            //no need to create notification
                            notificationIntent = null
                        } else {
                            // The sender line becomes the title, and the body is the message text
                            // unless a non-empty link is present, in which case the localized
                            // Image string is shown instead.
                            var string = remoteMessage.data["nickname"] + " " + resources.getString(R.string.sent_you)
                            var string2:String?=remoteMessage.data["text"]
                            if(remoteMessage.data["link"]!=null && remoteMessage.data["link"]!!.isNotEmpty())
                                string2 = resources.getString(R.string.Image)

                            builder.setSmallIcon(notificationIcon)
                                    .setContentTitle(string)
                                    .setStyle(NotificationCompat.BigTextStyle().bigText(string2))
                                    .setContentText(string2)
                                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                        }
                    }
                }
            } else {
                // Without a type, the payload may target a language and a country. Comparison
                // ignores case, so language "EN" matches a device language "en", and a missing key
                // matches any locale. A mismatch leaves the intent null, so the builder below is
                // filled but never posted.
                if(remoteMessage.data["language"]!=null && remoteMessage.data["language"]!!.lowercase(Locale.ROOT)!=Locale.getDefault().language.lowercase(Locale.ROOT)) {
                    // other language: no intent, so nothing is shown
                } else
                if(remoteMessage.data["country"]!=null && remoteMessage.data["country"]!!.lowercase(Locale.ROOT)!=Locale.getDefault().country.lowercase(Locale.ROOT)) {
                    // other country: no intent, so nothing is shown
                } else {
                    // An optional link is passed on as an extra for NewNavigationActivity.
                    notificationIntent = if (remoteMessage.data["link"] != null) Intent(this, NewNavigationActivity::class.java)
                            .putExtra("link", remoteMessage.data["link"]) else Intent(this, NewNavigationActivity::class.java)
                }
                builder.setSmallIcon(notificationIcon)
                        .setContentTitle(resources.getString(R.string.app_name))
                        .setStyle(NotificationCompat.BigTextStyle().bigText(remoteMessage.notification!!.body)
                        )
                        .setContentText(remoteMessage.notification!!.body)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
            }
        }
            if(notificationIntent!=null) {
                // PendingIntents are matched by action among other fields, so a fresh millisecond
                // action keeps this tap target apart from an earlier one with the same request
                // code 0. Without it, FLAG_UPDATE_CURRENT would overwrite the earlier intent's
                // extras.
                notificationIntent.action = System.currentTimeMillis().toString()
                val contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
                val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                builder.setAutoCancel(true)
                builder.setSound(alarmSound)
                builder.setContentIntent(contentIntent)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    builder.priority = 4
                else
                    builder.priority = 2

                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The user-visible name of the channel.
                    val name: CharSequence? = resources.getString(R.string.app_name)
                    val importance = NotificationManager.IMPORTANCE_DEFAULT
                    val mChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
                    // On O and later the channel must exist before posting to it; repeating the
                    // call for an existing id does not reset the importance the user may have
                    // changed.
                    notificationManager.createNotificationChannel(mChannel)
                }

                // With a fixed id, each new notification replaces the previous one instead of
                // stacking.
                notificationManager.notify(1001010, builder.build())
            }

    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        showMessageNotification(remoteMessage)
    }

    override fun onNewToken(s: String) {
        super.onNewToken(s)

        val appPreferences = AppPreferences(this)
        val requestApi = RequestManager.getInstance(this)

        // Only a signed-in account (token present) whose stored push token differs from the new
        // one triggers an update, and the request carries just the new push token.
        if(appPreferences.account.token!=null && (appPreferences.account.android_push_token == null || appPreferences.account.android_push_token != s )) {
            val accountResponse = AccountResponse()
            accountResponse.android_push_token = s
            requestApi.updateAccount(appPreferences.account.token, accountResponse, AccountUpdateListener(appPreferences,AccountResponse::class.java))
        }
    }

    /**
     * On success the server's account reply replaces the stored account, which also records the
     * pushed token for the comparison in onNewToken; an error leaves the stored account unchanged.
     */
    class AccountUpdateListener(val appPreferences: AppPreferences, clazz: Class<AccountResponse>) : LogListener<AccountResponse>(clazz) {

        override fun response(response: AccountResponse) {
            appPreferences.account = response
        }

        override fun error(error: VolleyError, errorCode: String) {

        }
    }

    private val notificationIcon: Int
        get() {
            return R.drawable.ic_notification_base
        }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "memasik_001"
    }
}
