/*
 * Shows Asset items as half-screen-wide image cells in a RecyclerView and turns taps on them into
 * onItemClick calls on the inherited event listener. bindItem sets each cell's look, loads the
 * preview image with the account token as a Bearer header, and stores the preview's side ratio in
 * the item's scale. Cells are recycled, so every visual property one asset sets is reset for the
 * others. A tap on the image loads the full image before it reports an AssetEditor. A long press
 * opens a preview dialog that offers a report and a favorite toggle. Favorite changes are reported
 * with position -1 and also raise the item's selected flag, which changes the next bind.
 */
package editor.library

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.solvonex.memasik.R
import com.solvonex.memasik.adapter.BaseAdapter
import com.solvonex.memasik.api.response.Asset
import com.solvonex.memasik.data.AssetEditor

import com.solvonex.memasik.images.ImageLoader

import app.api.mapper.AnalyticsLogger
import app.api.mapper.Dialogs
import app.api.mapper.DisplayUtils

import app.notification.NotificationView


import storage.AppPreferences

import logging.Logger

/**
 * prefs supplies the account token for both the image request headers and the report dialog.
 */
class LibraryAdapter(private val prefs: AppPreferences) :
    BaseAdapter<LibraryAdapter.AssetViewHolder, Any>(ArrayList(), R.layout.item_library_new) {

    /**
     * Both positions start at -1, meaning none, and clearList puts them back there before the list
     * itself is cleared.
     */
    private var selectedPosition = -1
    private var lastPosition = -1
    /**
     * Only ever switched on. It changes item ids, shows the favorite icon on each bind and makes
     * favorite taps report the real position instead of -1.
     */
    private var selectionMode = false
    /**
     * It may stay null, and each showWithImage call below is then skipped through the safe call.
     */
    private var notifier: NotificationView? = null

    fun enableSelectionMode() {
        selectionMode = true
    }

    override fun clearList() {
        selectedPosition = -1
        lastPosition = -1
        super.clearList()
    }

    fun setNotifier(notifier: NotificationView?) {
        this.notifier = notifier
    }

    /**
     * Outside selection mode the id is the item's hashCode, so two items that hash alike get the
     * same id.
     */
    override fun getItemId(position: Int): Long {
        return if (selectionMode) {
            super.getItemId(position)
        } else {
            list[position].hashCode().toLong()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssetViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_library_new, parent, false)
        return AssetViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every holder this adapter creates is an AssetViewHolder, so the cast holds for its own
     * views.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as AssetViewHolder, position)
    }

    /**
     * Items at any bound position must be Asset, or the cast throws ClassCastException.
     */
    fun bindItem(holder: AssetViewHolder, position: Int) {
        val item = list[position] as Asset
        // The placeholder follows the current night-mode bit of the view's configuration, not an
        // app setting.
        val isNightMode = (holder.image.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val placeholderRes = if (isNightMode) R.drawable.ic_library_placeholder_black else R.drawable.ic_library_placeholder

        // The favorite icon's params are read here but are only changed and applied in the branch
        // below.
        val params = holder.favorite.layoutParams as ConstraintLayout.LayoutParams
        holder.favorite.setImageResource(R.drawable.ic_trash_favorite)
        // This bind makes the icon visible but never hides it again.
        if (selectionMode) {
            holder.favorite.visibility = View.VISIBLE
        }
        // Only stickers get the stroked background and the corner marker. Other items clear the
        // image's background so a recycled sticker cell does not keep it.
        if (item.isSticker) {
            holder.image.setBackgroundResource(R.drawable.bg_rounded_light_gray_stroke_2)
            holder.stickerCorner.visibility = View.VISIBLE
        } else {
            holder.image.setBackgroundResource(0)
            holder.stickerCorner.visibility = View.GONE
        }
        // A raised selected flag is cleared, and this bind then skips the sizing and image load,
        // so the cell keeps its previous layout and picture.
        if (item.selected) {
            item.selected = false
        } else {
            // The margins are raw pixels, while the icon size goes through DisplayUtils.dpToPixelsInt.
            params.setMargins(0, 4, 4, 0)
            params.height = DisplayUtils.dpToPixelsInt(40f)
            params.width = DisplayUtils.dpToPixelsInt(40f)
            holder.favorite.layoutParams = params

            holder.image.adjustViewBounds = true
            // For a 1080 px screen with 8 px start and end padding on root, the image gets 540 -
            // 16 = 524 px and root gets 540 px.
            val imageParams: ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(
                DisplayUtils.getScreenWidth().toInt() / 2 - holder.root.paddingStart - holder.root.paddingEnd,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            holder.image.layoutParams = imageParams
            holder.root.layoutParams = ConstraintLayout.LayoutParams(
                DisplayUtils.getScreenWidth().toInt() / 2, ConstraintLayout.LayoutParams.WRAP_CONTENT
            )

            holder.useText.visibility = View.GONE
            ImageLoader.with(holder.image)
                .load(buildImageUrl(item.preview))
                .placeholder(placeholderRes)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        holder.progress.visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        holder.progress.visibility = View.GONE
                        // A null resource counts as 1x1, which gives a scale of 1.
                        val intrinsicWidth = if (resource != null) resource.getIntrinsicWidth() else 1
                        val intrinsicHeight = if (resource != null) resource.getIntrinsicHeight() else 1
                        // Ratio of the shorter side to the longer side
                        if (intrinsicWidth >= intrinsicHeight) {
                            item.scale = intrinsicHeight.toFloat() / intrinsicWidth
                        } else {
                            item.scale = intrinsicWidth.toFloat() / intrinsicHeight
                        }

                        Logger.log("size " + intrinsicWidth + "x" + intrinsicHeight)
                        // Returning false lets the load go on and put the drawable into the target
                        // as usual.
                        return false
                    }
                })
                .into(holder.image)

            holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        // The favorite is toggled only while a listener is set. Outside selection mode the item is
        // reported with -1 instead of its position.
        holder.favorite.setOnClickListener { v: View? ->
            if (event != null) {
                item.toggleFavorite()
                if (!selectionMode) {
                    event!!.onItemClick(item, -1)
                } else {
                    event!!.onItemClick(item, position)
                }
            }
        }
        // Each tap starts a new full-size bitmap load. The listener is called only after the
        // bitmap arrives, and the bitmap itself is not passed on.
        holder.image.setOnClickListener { v: View? ->
            ImageLoader.with(
                holder.image
            )
                .asBitmap()
                .load(buildImageUrl(item.full))
                .placeholder(placeholderRes)
                .into(object : CustomTarget<Bitmap>() {

                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        holder.progress.visibility = View.GONE
                        if (event != null) {
                            event!!.onItemClick(AssetEditor(item, position), position)
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                })
        }
        // Only outside selection mode does a long press log the event and open the preview. It
        // returns true in both modes, so the press is used up either way.
        holder.image.setOnLongClickListener { v: View? ->
            if (!selectionMode) {
                // The item view's context must be an Activity, or this cast throws.
                val context = holder.itemView.context as Activity
                AnalyticsLogger.logEvent(
                    context,
                    "long_tap_template",
                    "template_id",
                    item.id
                )
                Dialogs.showImagePreview(
                    context, buildImageUrl(
                        item.preview
                    ), item.isFavorite,
                    {
                        // The token is read from prefs when the report dialog opens. The notice is
                        // shown when the dialog calls back.
                        Dialogs.showTemplateReportDialog(
                            context,
                            prefs.getAccount().token,
                            item.id.toString(),
                            {
                                notifier?.showWithImage(
                                    context.getString(R.string.Report_Submitted),
                                    9,
                                    holder.image.drawable
                                )
                            })
                    },
                    {
                        // The message depends on the favorite state before the toggle below, so a
                        // false state means the item is about to be added.
                        if (!item.isFavorite) {
                            AnalyticsLogger.logEvent(
                                context,
                                "save_favourites_template",
                                item.id
                            )
                            notifier?.showWithImage(
                                context.getString(R.string.added_to_favorites),
                                9,
                                holder.image.drawable
                            )
                        } else {
                            notifier?.showWithImage(
                                context.getString(R.string.removed_from_favorites),
                                9,
                                holder.image.drawable
                            )
                        }
                        // Setting selected here makes the next bind of this item skip its reload
                        // and only clear the flag.
                        if (event != null) {
                            item.selected = true
                            item.toggleFavorite()
                            event!!.onItemClick(item, -1)
                        }
                    })
            }
            true
        }
        // Reports the same AssetEditor as the image tap, but at once, without loading the full
        // image.
        holder.useText.setOnClickListener { v: View? ->
            if (event != null) {
                val asset = AssetEditor(item, position)
                event!!.onItemClick(asset, position)
            }
        }
    }

    private fun buildHeaders(): Map<String, String> {
        return mapOf("Authorization" to "Bearer " + prefs.getAccount().token)
    }

    /**
     * The header lambda reads the token each time the headers are asked for, not when the URL is
     * built, so a changed token is picked up.
     */
    private fun buildImageUrl(url: String): GlideUrl {
        return GlideUrl(url) { buildHeaders() }
    }

    class AssetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: View

        val stickerCorner: View
        val useText: TextView
        val progress: ProgressBar
        val image: ImageView
        val favorite: ImageView


        /**
         * The width params built here are never assigned to any view.
         */
        init {
            root = itemView.findViewById(R.id.root)
            val params = ConstraintLayout.LayoutParams(
                DisplayUtils.getScreenWidth().toInt() / 2, ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            stickerCorner = itemView.findViewById(R.id.sticker_corner)
            useText = itemView.findViewById(R.id.tv_use)
            progress = itemView.findViewById(R.id.progress_small)
            image = itemView.findViewById(R.id.cutout_list_image)
            favorite = itemView.findViewById(R.id.iv_favorite)
        }
    }

}
