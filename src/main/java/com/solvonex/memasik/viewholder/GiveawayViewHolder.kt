/*
 * Binds one giveaway post into a list row: the author header, text with read-more and mentions, an
 * image or the shared video player, the participant count, and either a countdown with a join or
 * cancel button or the winner of a finished giveaway. bind takes shared objects (preferences,
 * activity, player, login data, a Boolean flag, an optional menu view) from the adapter by class,
 * then sets every view and click listener. Taps go back to the owner through the
 * ItemClickListener, either as the data with a position or code, or as a GiveawayEvent after a
 * join or leave request succeeds. Fullscreen video moves the single playerView between mediaFrame
 * and a dialog that is built lazily; fullscreen and videoHeight carry state between those moves.
 */
package com.solvonex.memasik.viewholder

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.ablanco.zoomy.Zoomy
import com.android.volley.VolleyError
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.solvonex.memasik.R
import com.solvonex.memasik.activity.BaseMediaActivity
import com.solvonex.memasik.activity.ProfileFragmentActivity
import com.solvonex.memasik.adapter.BindAdapter
import com.solvonex.memasik.api.LogListener
import com.solvonex.memasik.api.response.AccountResponse
import com.solvonex.memasik.api.response.PostAttachment
import com.solvonex.memasik.api.response.UserN
import com.solvonex.memasik.data.GiveawayData
import com.solvonex.memasik.data.LoginData
import com.solvonex.memasik.view.TagGroup
import com.solvonex.memasik.images.ImageLoader
import java.util.regex.Pattern
import app.api.mapper.ItemClickListener
import app.api.mapper.Dialogs
import app.api.mapper.DisplayUtils
import app.api.mapper.MemeUtils
import storage.AppPreferences
import app.notification.ReadMoreOption

class GiveawayViewHolder(itemView: View) : BindAdapter.BindViewHolder<GiveawayData>(
    itemView
) {
    val image: ImageView
    val tagGroup: TagGroup
    val text: TextView
    val participants: ImageView
    val participantsCount: TextView
    val getIn: TextView
    val winnerView: View
    val winner: TextView
    val winnerPrize: TextView
    val giveawayTime: View
    val giveawayTimer: TextView
    val giveawayPrize: TextView
    val profileImage: ImageView
    val nickname: TextView
    val date: TextView
    val commentsCount: TextView
    val vip: View
    /**
     * A var because bind replaces it with a View from the adapter when one is supplied; otherwise
     * it stays the row's own menu view.
     */
    var dots: View

    val mediaFrame: FrameLayout
    /**
     * Built on the first fullscreen request by initFullscreenDialog and reused after that.
     */
    var mFullScreenDialog: Dialog? = null

    val playerView: StyledPlayerView
    /**
     * Set to itemView in init; bind gives it a whole-row click listener.
     */
    lateinit var root: View

    /**
     * True while playerView sits inside the dialog; the dialog's back handler reads it to decide
     * whether to reset the orientation.
     */
    var fullscreen = false
    /**
     * Set only when bind attaches a video; closeFullscreenDialog restores playerView to this
     * height, so it stays 0 until a video has been bound.
     */
    var videoHeight = 0
    var loading = false
        private set

    init {
        root = itemView
        image = itemView.findViewById(R.id.post_image)
        tagGroup = itemView.findViewById(R.id.tagsView)
        text = itemView.findViewById(R.id.post_text)
        participants = itemView.findViewById(R.id.post_giveaway_people_count)
        participantsCount = itemView.findViewById(R.id.post_participants_count)
        getIn = itemView.findViewById(R.id.btn_get_in)
        winnerView = itemView.findViewById(R.id.ll_giveaway_winner)
        winner = itemView.findViewById(R.id.tv_winner)
        winnerPrize = itemView.findViewById(R.id.tv_win)
        giveawayTime = itemView.findViewById(R.id.ll_giveaway)
        giveawayTimer = itemView.findViewById(R.id.tv_timer)
        giveawayPrize = itemView.findViewById(R.id.tv_giveaway_count)
        profileImage = itemView.findViewById(R.id.post_profile_image)
        nickname = itemView.findViewById(R.id.post_profile_nickname)
        date = itemView.findViewById(R.id.post_date)
        dots = itemView.findViewById(R.id.post_dots)
        commentsCount = itemView.findViewById(R.id.post_comment_count)
        vip = itemView.findViewById(R.id.post_vip)
        mediaFrame = itemView.findViewById(R.id.main_media_frame)
        playerView = itemView.findViewById<View>(R.id.post_video) as StyledPlayerView

        // The image is half the screen width tall, e.g. 1080 px wide gives 540 px, with a 16 dp
        // top margin. The cast requires the image's parent to be a ConstraintLayout.
        val params = image.layoutParams as ConstraintLayout.LayoutParams
        params.height = (DisplayUtils.getScreenWidth() / 2).toInt()
        params.setMargins(0, DisplayUtils.dpToPixelsInt(16f), 0, 0)
        image.layoutParams = params


    }

    override fun bind(
        data: GiveawayData, position: Int, listener: ItemClickListener<Any?>?,
        adapter: BindAdapter
    ) {
        // Each shared object is fetched from the adapter by its class, so the adapter can hold at
        // most one useful value per type; the Boolean decides which code an image tap reports.
        val preferences = adapter.getData(AppPreferences::class.java)
        val activity = adapter.getData(BaseMediaActivity::class.java)
        val dotsView = adapter.getData(View::class.java)
        val loginData = adapter.getData(LoginData::class.java)
        val showComments = adapter.getData(Boolean::class.javaObjectType)
        val player: SimpleExoPlayer? = adapter.getData(
            SimpleExoPlayer::class.java
        )

        // Binding the row two from the end sends a null item to the listener, e.g. with 20 items
        // position 18 triggers it, so the owner can react before the list runs out.
        if (listener != null && position == adapter.getList().size - 2) {
            listener.onItemClick(null, position)
        }

        if (dotsView != null) {
            dots = dotsView
        }

        // The first attachment must exist: !! throws on a null list and [0] throws on an empty
        // one.
        val attachment = data.attachments!!
        val storage: PostAttachment? = attachment[0]
        val path = storage?.src.toString()
        var videoPath: String? = path

        // A path ending in png, jpg, jpeg or gif, either all lower-case or all upper-case, is an
        // image and clears videoPath. For example "a/b/c.jpg" becomes null while "clip.mp4" stays
        // a video path.
        val pattern = Pattern.compile("(.*/)*.+\\.(png|jpg|jpeg|gif|PNG|JPG|JPEG|GIF)$")
        val matcher = pattern.matcher(videoPath)
        if (matcher.matches()) {
            videoPath = null
        }

        val tags: String? = data.text
        // The author's id is compared with the signed-in account; the author gets an invisible
        // join button, which still takes up its layout space.
        val isMy: Boolean = data.userId == preferences.getAccount().getId()

        getIn.visibility = if (isMy) View.INVISIBLE else View.VISIBLE

        // Zoom is set up only for images. A tap on the image reports code -405 when the adapter's
        // Boolean is true, otherwise the row position.
        if (videoPath == null) {
            Zoomy.Builder(activity).animateZooming(false).enableImmersiveMode(false).target(image).tapListener {
                if (showComments != null && showComments) {
                    (listener as ItemClickListener<GiveawayData>).onItemClick(data, -405)
                } else {
                    (listener as ItemClickListener<GiveawayData>).onItemClick(data, position)

                }
            }.register()
        }

        // Non-empty text gets read-more formatting; null or empty text hides the view instead.
        if (tags != null && !tags.isEmpty()) {
            text.visibility = View.VISIBLE
            val builder = ReadMoreOption.Builder(context)
                .textLength(3, 1)
                .moreLabel(getString(R.string.read_more))
                .lessLabel(getString(R.string.collapse))
                .moreLabelColor(ContextCompat.getColor(context, R.color.full_gray))
                .lessLabelColor(ContextCompat.getColor(context, R.color.full_gray))
                .labelUnderLine(false)
                .expandAnimation(false)
                .source("post")
                .mentionClickListener { s ->
                    val span = s!!.replace("@", "")

                    // A mention click strips "@" and looks up the account by that nickname,
                    // opening its profile on success; errors are ignored.
                    activity.requestManager
                        .getAccountNickname(
                            span, preferences.getAccount()
                                .getToken(), object : LogListener<AccountResponse?>(
                                AccountResponse::class.java
                            ) {
                                override fun response(response: AccountResponse?) {
                                    activity.startActivity(
                                        Intent(activity, ProfileFragmentActivity::class.java)
                                            .putExtra("account", response)
                                    )
                                }

                                override fun error(error: VolleyError?, errorType: String?) {}
                            })
                }.expandListener(object : ReadMoreOption.Builder.ExpandListener {
                    // Expand state is stored on the data item, so the next bind of the same item
                    // restores it below.
                    override fun onCollapse() {
                        data.isExpanded = false
                    }

                    override fun onExpand() {
                        data.isExpanded = true
                    }
                })


            val actionCallback = builder.build()

            // Compared with == true because isExpanded may be null, which counts as collapsed.
            if (data.isExpanded == true) {
                actionCallback.addExpandedTo(text, tags)
            } else {
                actionCallback.addReadMoreTo(text, tags)
            }

            val allLinksList = pullLinks(tags)
            for (link in allLinksList) {
                if (link.contains("youtube.com") || link.contains("youtu.be")) {
                    val youtubePattern =
                        Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*")
                    val youtubePatternMatcher = youtubePattern.matcher(link)
                    if (youtubePatternMatcher.find()) {
                        youtubePatternMatcher.group()
                    }
                }
            }

            // A tap on the text copies the whole post text, not only the part shown.
            text.setOnClickListener { view ->
                MemeUtils.copyToClipboard(
                    context,
                    tags
                )
            }

        } else {
            // GONE rather than INVISIBLE, so an empty post takes no space.
            text.visibility = View.GONE
        }




        // The first attachment's path is loaded into the image whether or not it is a video.
        ImageLoader
            .with(image)
            .load(path)
            .centerCrop()
            .into(image)


        participantsCount.text = data.participantsCount.toString()

        // The player is attached only when there is a video path and the adapter supplied a shared
        // player. Its height, half the screen width, is kept in videoHeight for leaving
        // fullscreen.
        if (videoPath != null && !videoPath.isEmpty() && player != null) {
            videoHeight = DisplayUtils.getScreenWidth().toInt() / 2
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                videoHeight
            )
            playerView.layoutParams = params
            playerView.setResizeMode(0)
            playerView.setPlayer(player)
        }

        // Set on every bind. Leaving fullscreen requests portrait and moves the view back into the
        // row; entering requests landscape and moves the view into the dialog.
        playerView.setControllerOnFullScreenModeChangedListener { isFullScreen: Boolean ->
            if (!isFullScreen) {
                activity?.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                )
                closeFullscreenDialog()
            } else {
                activity?.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                )
                openFullscreenDialog()
            }
        }

        val account = data.account
        // The VIP badge shows only when an account exists and is marked VIP.
        vip.visibility = if (account != null && account.isVip) View.VISIBLE else View.GONE


        // With no avatar, the else branch replaces whatever image the view held before with the
        // default drawable.
        if (data.account?.avatar != null) {
            ImageLoader.with(context)
                .load(data.account?.avatar)
                .centerCrop()
                .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                .into(profileImage)
        } else {
            profileImage.setImageDrawable(context.resources.getDrawable(R.drawable.profile_default))
        }
        if (data.account?.nickname != null) {
            nickname.text = data.account?.nickname
        } else {
            nickname.text = context.resources.getString(R.string.No_Name)
        }
        // The ISO creation date is parsed and shown relative to now.
        date.text = MemeUtils.formatRelativeDateTime(
            context,
            MemeUtils.parseIsoDate(data.dateCreated)
        )
        // Comments count, participants icon and the whole row all report the same data and
        // position to the listener.
        commentsCount.setOnClickListener { view -> (listener as ItemClickListener<GiveawayData>).onItemClick(data, position) }
        participants.setOnClickListener { view -> (listener as ItemClickListener<GiveawayData>).onItemClick(data, position) }

        root.setOnClickListener { view -> (listener as ItemClickListener<GiveawayData>).onItemClick(data, position) }

        // Avatar, nickname and date all open the author's profile, passing the account even when
        // it is null.
        profileImage.setOnClickListener { view ->
            openProfile(
                data.account
            )
        }
        nickname.setOnClickListener { view ->
            openProfile(
                data.account
            )
        }
        date.setOnClickListener { view ->
            openProfile(
                data.account
            )
        }


        //check Ended or Active giveaway
        if (data.status == "finished") {
            // Finished giveaway: grey button labelled finished, winner block shown, timer block
            // hidden.
            getIn.text = getString(R.string.finished)
            ViewCompat.setBackgroundTintList(getIn, ColorStateList.valueOf(getColor(R.color.light_gray)))
            winnerView.visibility = View.VISIBLE
            giveawayTime.visibility = View.GONE

            // Only the first winner is shown. With no winner, prize and nickname are left empty
            // and a tap opens nothing.
            winnerPrize.text =
                data.winners?.firstOrNull()?.prize?.amount
                    ?.toString()
            winner.text =
                data.winners?.firstOrNull()?.account?.nickname

            winnerView.setOnClickListener { view ->
                data.winners?.firstOrNull()?.account?.let { openProfile(it) }
            }


        } else {
            // Active giveaway: the prize shows "0" when conditions or prize amount are missing,
            // and the winner block is hidden.
            giveawayTime.visibility = View.VISIBLE
            val giveawayPrizeCount = data.conditions?.prize?.amount
            giveawayPrize.text = giveawayPrizeCount?.let { it.toString() } ?: 0.toString()
            winnerView.visibility = View.GONE

            val endTime = MemeUtils.parseIsoDate(data.conditions?.dateEnd ?: "")
            val currentTime = System.currentTimeMillis()
            // Milliseconds from now until the end date; zero or less means the end has passed.
            val timeLeft = endTime - currentTime
            if (timeLeft > 0) {
                // Worked example: timeLeft 3,725,000 ms gives hours 1, minutes 125,000 / 60,000 =
                // 2, seconds 5,000 / 1000 = 5, shown as "01:02:05". Hours do not wrap at 24, so 30
                // hours shows "30".
                val hours = timeLeft / (1000 * 60 * 60)
                val minutes = (timeLeft % (1000 * 60 * 60)) / (1000 * 60)
                val seconds = (timeLeft % (1000 * 60)) / 1000

                var h = ""
                h += if (hours < 10) {
                    "0$hours"
                } else {
                    hours.toString()
                }
                h += ":"
                h += if (minutes < 10) {
                    "0$minutes"
                } else {
                    minutes.toString()
                }
                h += ":"
                h += if (seconds < 10) {
                    "0$seconds"
                } else {
                    seconds.toString()
                }

                // The text is computed once per bind and changes only when the row is bound again.
                giveawayTimer.text = h
                if (timeLeft <= 1000) {
                    // notify the listener again shortly after the giveaway ends
                    Handler(Looper.getMainLooper()).postDelayed({
                        (listener as ItemClickListener<GiveawayData>).onItemClick(data, position)
                    }, 1200)
                }
            } else {
                // The end date has passed but the status is not yet "finished", so zeros are
                // shown.
                giveawayTimer.text = "00:00:00"

            }


            //if participants list contains my id, then change button to "cancel"
            if (data.participants != null && !data.participants!!.isEmpty()) {
                // Membership is checked by user id; this local list hides the participants icon
                // field inside this block.
                val participants = data.participants?.map { participant -> participant.userId }
                if (participants!!.contains(preferences.getAccount().getId())) {
                    getIn.text = getString(R.string.rating_dialog_cancel)
                    ViewCompat.setBackgroundTintList(getIn, ColorStateList.valueOf(getColor(R.color.light_gray)))
                } else {
                    // Both else branches set the label and tint explicitly, so no state from an
                    // earlier bind stays on the button.
                    getIn.text = getString(R.string.get_in)
                    ViewCompat.setBackgroundTintList(getIn, ColorStateList.valueOf(getColor(R.color.bright_yellow)))
                }
            } else {
                getIn.text = getString(R.string.get_in)
                ViewCompat.setBackgroundTintList(getIn, ColorStateList.valueOf(getColor(R.color.bright_yellow)))
            }

        }

        // Guests go to the sign-in check. For signed-in users the author and finished giveaways
        // are ignored, a current participant leaves, and anyone else joins.
        getIn.setOnClickListener { view ->

            if (preferences.getAccount().isSignedIn()) {
                if (data.userId == preferences.getAccount().getId() || data.status == "finished") {
                    return@setOnClickListener
                }

                //if participants list contains my id, then cancel
                if (data.participants != null && !data.participants!!.isEmpty()) {
                    var participants = data.participants?.map { participant -> participant.userId }
                    if (participants!!.contains(preferences.getAccount().getId())) {
                        // Leaving sends the "update_giveaway" event with the giveaway id on
                        // success; failures are ignored and send nothing.
                        activity.requestManager
                            .leaveGiveaway(preferences.getAccount().getToken(), data.id, object : LogListener<String?>(String::class.java
                            ) {
                                override fun response(response: String?) {
                                    (listener as ItemClickListener<GiveawayEvent<String>>).onItemClick(GiveawayEvent("update_giveaway", data.id!!), position)
                                }

                                override fun error(error: VolleyError?, errorType: String?) {}
                            })
                        return@setOnClickListener
                    }
                }

                // When the stored flag is true the join request goes out at once; otherwise the
                // confirmation dialog comes first.
                if (preferences.isGiveawayDialogShown()) {
                    activity.requestManager
                        .participateGiveaway(
                            preferences.getAccount().getToken(),
                            data.id,
                            object : LogListener<String?>(String::class.java) {
                                override fun response(response: String?) {
                                    // The saved following set is copied into a new HashSet, the
                                    // author is added, and the result is saved, so joining also
                                    // records the author as followed.
                                    preferences.setFollowing(preferences.getFollowing().toHashSet()
                                        .apply {
                                            add(data.userId)
                                        })
                                    (listener as ItemClickListener<GiveawayEvent<String>>).onItemClick(GiveawayEvent("update_giveaway", data.id!!), position)
                                }

                                override fun error(error: VolleyError?, errorType: String?) {}
                            })
                } else {
                    // The dialog's Boolean result is stored negated as the flag: a result of false
                    // makes the next tap skip the dialog. Cancel does nothing.
                    Dialogs.createYesCancelCheckboxDialog(
                        activity,
                        getString(R.string.participate_in_giveaway),
                        getString(R.string.by_participate_you_automatically),
                        getString(R.string.get_in),
                        getString(R.string.Cancel_str),
                        getString(R.string.dont_show_it_again),
                        true,
                        R.drawable.btn_rounded_bright_yellow_24,
                        { response: Any ->
                            preferences.setGiveawayDialogShown(!(response as Boolean))
                            activity.requestManager
                                .participateGiveaway(
                                    preferences.getAccount().getToken(),
                                    data.id,
                                    object : LogListener<String?>(String::class.java) {
                                        override fun response(response: String?) {
                                            preferences.setFollowing(preferences.getFollowing().toHashSet()
                                                .apply {
                                                    add(data.userId)
                                                })
                                            (listener as ItemClickListener<GiveawayEvent<String>>).onItemClick(GiveawayEvent("update_giveaway", data.id!!), position)
                                        }

                                        override fun error(
                                            error: VolleyError?,
                                            errorType: String?
                                        ) {
                                        }
                                    })
                        },
                        {}
                    )
                }
            } else {
                // Not signed in: the activity handles the sign-in check with argument 0 and
                // nothing is joined.
                activity.checkSignedIn(preferences, 0)
            }
        }

        // The menu always has Copy link, Report and Block user. The chosen label is matched
        // against the same strings to pick the action.
        dots.visibility = View.VISIBLE
        dots.setOnClickListener { view ->
            val menuList: MutableList<String> = ArrayList()
            menuList.add(getString(R.string.Copy_link))
            menuList.add(getString(R.string.Report_str))
            menuList.add(getString(R.string.Block_user))

            Dialogs.showPopupMenu(
                activity,
                dots,
                { response: Any? ->
                    if (response == getString(R.string.Report_str)) {
                        val token = preferences.getAccount().getToken()
                        // Report needs idOld; !! throws if it is null.
                        val id = data.idOld!!
                        Dialogs.showReportDialogDefault(activity, token, id, 0)
                    } else if (response == getString(R.string.Copy_link)) {
                        val clipboard = activity
                            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The copied link is built from idOld; a null idOld gives a link ending in
                        // "null".
                        val clip = ClipData.newPlainText(
                            activity.resources.getString(R.string.app_name),
                            "https://app.example/p/" + data.idOld
                        )
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(
                            activity,
                            activity.resources.getString(R.string.Copied_to_clipboard),
                            Toast.LENGTH_LONG
                        ).show()
                    } else if (response == getString(R.string.Block_user)) {
                        // Block runs only when the post has an account. On success it shows a
                        // toast and refreshes the whole adapter.
                        if (data.account != null) {
                            activity.requestManager.blockUser(
                                preferences.getAccount().getToken(),
                                data.account!!.id,
                                object : LogListener<AccountResponse>(
                                    AccountResponse::class.java
                                ) {
                                    override fun response(response: AccountResponse) {
                                        activity.toast(
                                            getString(R.string.The_user_is_blocked)
                                        )
                                        adapter.notifyDataSetChanged()
                                    }

                                    override fun error(error: VolleyError, errorCode: String) {}
                                })
                        }
                    }
                },
                *menuList.toTypedArray<String>()
            )
        }
    }

    /**
     * The view is detached from its parent (the dialog) before being added to mediaFrame, because
     * an Android view can have only one parent. It is then resized to videoHeight.
     */
    private fun closeFullscreenDialog() {

        (playerView.getParent() as ViewGroup).removeView(playerView)
        mediaFrame.addView(playerView)
        fullscreen = false
        mFullScreenDialog?.dismiss()
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            videoHeight
        )
        playerView.layoutParams = params
        playerView.setResizeMode(0)
    }

    private fun initFullscreenDialog() {
        // A full-screen dialog with no title. Back requests portrait when in fullscreen and the
        // context is an Activity, then moves the player back before the default back handling
        // runs.
        mFullScreenDialog = object : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            override fun onBackPressed() {
                if (fullscreen) {
                    if (context != null && context is Activity) {
                        (context as Activity?)!!.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
                closeFullscreenDialog()
                super.onBackPressed()
            }
        }
    }

    /**
     * The dialog is created on first use. The player is removed from the row before it is added to
     * the dialog at full size.
     */
    private fun openFullscreenDialog() {
        if (mFullScreenDialog == null) {
            initFullscreenDialog()
        }
        (playerView.getParent() as ViewGroup).removeView(playerView)

        mFullScreenDialog?.addContentView(
            playerView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        fullscreen = true
        mFullScreenDialog?.show()
    }


    /**
     * Starts the profile screen with the account under "accountN"; a null account is passed as is.
     */
    fun openProfile(n: UserN?) {
        context.startActivity(
            Intent(context, ProfileFragmentActivity::class.java)
                .putExtra("accountN", n)
        )
    }

    fun pullLinks(text: String): List<String> {
        val links: MutableList<String> = ArrayList()
        // Regex for detecting links
        val regexUrl = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]"
        val pattern: Pattern = Pattern.compile(regexUrl)
        val urlMatcher = pattern.matcher(text)
        while (urlMatcher.find()) {
            var url = urlMatcher.group()
            if (url.startsWith("(")) {
                if (url.endsWith(")")) {
                    url = url.substring(1, url.length - 1)
                }
            }
            links.add(url)
        }
        return links
    }
}
