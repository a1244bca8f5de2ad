/*
 * Shows each gallery item as an image tile half the screen wide in a RecyclerView, and reports a
 * tile click back to the adapter's listener. Two lists, loaded and aspectRatios, are filled in
 * init with one entry per item and then read and written by position, so they must stay as long as
 * the item list. Binding picks a day or night placeholder and starts an image request through
 * ImageLoader. When the image arrives, the request listener hides the progress bar, stores a ratio
 * and decides whether to show the play icon. A click starts a second, bitmap request for the same
 * link, and the listener is called only after that bitmap is ready.
 */
package gallery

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
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView
import com.solvonex.memasik.R
import com.solvonex.memasik.adapter.BaseAdapter
import com.solvonex.memasik.data.GalleryItem
import com.solvonex.memasik.images.ImageLoader
import java.util.regex.Pattern
import app.api.mapper.DisplayUtils
import app.api.mapper.MemeUtils

class GalleryAdapter(itemList: List<*>) : BaseAdapter<GalleryAdapter.GalleryViewHolder, Any?>(itemList, R.layout.item_gallery) {


    private val loaded: MutableList<Boolean> = ArrayList()
    private var aspectRatios: MutableList<Float?> = ArrayList()
    private var selectedPosition = -1
    private var lastPosition = -1


    /**
     * Adds one false flag and one null ratio per item, so that the lookups by position in
     * bindGalleryItem stay in range.
     */
    init {
        list.forEach {
            loaded.add(false)
            aspectRatios.add(null)
        }
    }

    /**
     * Casts the item at this position to GalleryItem, so the list must hold only GalleryItem
     * objects or this throws ClassCastException.
     */
    fun bindGalleryItem(holder: GalleryViewHolder, position: Int) {
        val obj = list[position] as GalleryItem
        var placeHolder = R.drawable.ic_library_placeholder
        // The UI mode is masked to its night bits, so only the night-yes case switches to the
        // black placeholder and any other value keeps the default.
        when (holder.image.resources.configuration.uiMode.and(
            Configuration.UI_MODE_NIGHT_MASK
        )) {
            Configuration.UI_MODE_NIGHT_YES -> {
                placeHolder = R.drawable.ic_library_placeholder_black
            }
        }

        // Only positions whose loaded flag is false get the width reset and a new image request;
        // the click listener below is set in both cases.
        if (!loaded[position]) {
            holder.image.adjustViewBounds = true
            // The tile width is half the screen minus the root's horizontal padding, so two tiles
            // fit side by side: a 1080 px screen with 16 px padding on each side gives 540 - 32 =
            // 508 px, and the height follows the image.
            var lp = ConstraintLayout.LayoutParams(
                DisplayUtils.getScreenWidth().toInt() / 2 - holder.root.paddingStart - holder.root.paddingEnd,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            holder.image.layoutParams = lp
            holder.useText.visibility = View.GONE

            ImageLoader.with(holder.image)
                .load(MemeUtils.toDisplayUri(obj.imageLink))
                .placeholder(placeHolder)
                .listener(object : RequestListener<Drawable> {
                    private fun updateAfterLoad(
                        d: Drawable?,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        holder.progress.visibility = View.GONE
                        // If there is no drawable, both sides fall back to 1, which gives a ratio
                        // of 1.
                        val originalWidth = d?.intrinsicWidth ?: 1
                        val originalHeight = d?.intrinsicHeight ?: 1
                        // The ratio is always the shorter side over the longer one, so it lies in
                        // (0, 1] whatever the orientation: 400x200 and 200x400 both give 0.5.
                        if (originalWidth >= originalHeight) {
                            aspectRatios[position] = originalHeight.toFloat() / originalWidth
                        } else {
                            aspectRatios[position] = originalWidth.toFloat() / originalHeight
                        }

                        // Takes the media type from the link's path segment: "/video/media" gives
                        // "video", "/images/media" gives "image", and any other link gives null.
                        val path = when {
                            obj.imageLink?.contains("/video/media")
                                ?: false -> "video"

                            obj.imageLink?.contains("/images/media")
                                ?: false -> "image"

                            else -> {
                                null
                            }
                        }
                        // The play icon is hidden when the link ends in a listed image extension
                        // or has a known media path, unless that path is video. For example,
                        // ".../images/media/42" hides it, ".../video/media/7" shows it, and
                        // "clip.mp4" shows it because it has neither an image extension nor a
                        // media path.
                        if ((Pattern.compile("(.*/)*.+\\.(png|jpg|jpeg|gif|PNG|JPG|JPEG|GIF)$")
                                .matcher(obj.imageLink)
                                .matches() || path != null)
                            && path != "video"
                        ) {
                            holder.playIcon.visibility = View.GONE
                        } else {
                            holder.playIcon.visibility = View.VISIBLE
                        }
                        // Returning false lets the loader put the drawable into the view as usual;
                        // the listener only adds side effects.
                        return false
                    }


                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        return updateAfterLoad(
                            resource,
                            model,
                            target,
                            dataSource,
                            isFirstResource
                        )
                    }

                })
                .into(holder.image)
            // Set after the request is started, so the image fills the fixed-width view and is
            // cropped.
            holder.image.scaleType = ImageView.ScaleType.CENTER_CROP


        }
        holder.image.setOnClickListener {
            onItemClick(holder, obj, placeHolder, position, it)
        }
    }

    /**
     * Loads the same link again as a Bitmap. Only once that load succeeds does it hide the
     * progress bar and pass the link and position to the event listener. If event is null, nothing
     * is reported.
     */
    private fun onItemClick(
        holder: GalleryViewHolder,
        card: GalleryItem,
        placeHolder: Int,
        position: Int,
        view: View
    ) {

        ImageLoader.with(holder.image)
            .asBitmap()
            .load(MemeUtils.toDisplayUri(card.imageLink))
            .placeholder(placeHolder)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    holder.progress.visibility = View.GONE
                    event?.onItemClick(card.imageLink, position)
                }

                // Nothing holds the bitmap, so there is nothing to release here.
                override fun onLoadCleared(drawable: Drawable?) {
                }
            })

    }


    companion object {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val layoutId: Int = R.layout.item_gallery

        // Inflated without a parent view, so the view has no parent attached when it is created.
        val view: View = LayoutInflater.from(parent.context).inflate(layoutId, null)



        return GalleryViewHolder(view)

    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The id comes from the item's hashCode, so equal items get the same id, and a null item gets
     * 0.
     */
    override fun getItemId(position: Int): Long {
        val card = list[position]
        return card?.hashCode()?.toLong() ?: 0L
    }


    /**
     * Every holder is cast to GalleryViewHolder, which onCreateViewHolder always produces.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindGalleryItem(
            holder as GalleryViewHolder, position
        )
    }

    class GalleryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val root: View = itemView.findViewById(R.id.root)
        val useText: TextView = itemView.findViewById(R.id.tv_use)
        val progress: ProgressBar = itemView.findViewById(R.id.progress_small)
        val image: ShapeableImageView = itemView.findViewById(R.id.cutout_list_image)

        val playIcon: View = itemView.findViewById(R.id.iv_play_video)


        init {
            val lp = ConstraintLayout.LayoutParams(
                DisplayUtils.getScreenWidth().toInt() / 2,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
