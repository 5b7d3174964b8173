/*
 * Shows each picture of the list as a square thumbnail. Glide loads it with an authorized request
 * from the picture URL followed by the file id. The optional listener hears taps.
 */
package at.gallavel.emerec.feed.detail

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import at.gallavel.emerec.mobile.model2.ObjectFile
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppUtils
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayoutManager

/** The pictures of an object as thumbnails, loaded with the bearer token; a tap reports the position. */
class ImageGalleryAdapter(private val images: ArrayList<ObjectFile>, private val context: Context) :
    RecyclerView.Adapter<ImageGalleryAdapter.ViewHolder>() {

    var listener: OnImageClickListener? = null

    interface OnImageClickListener {
        fun onImageClick(view: View, position: Int)
    }

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * 96 dp converted to pixels for this screen, used for both width and height; CENTER_CROP
         * fills the square and cuts off the overflow.
         */
        val size = AppUtils.dpToPx(96f, context).toInt()
        val imageView = ImageView(parent.context)
        /**
         * Flexbox layout params, for a FlexboxLayoutManager to place the cells.
         */
        imageView.layoutParams = FlexboxLayoutManager.LayoutParams(size, size)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return ViewHolder(imageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val url = AppConfig.getPictureUrl(context) + images[position].id
        Glide.with(context).load(AppUtils.buildAuthorizedGlideUrl(context, url)).into(holder.imageView)
        // adapterPosition is read at tap time, so it follows later moves, and it is -1 when the
        // holder is no longer bound; without a listener, taps do nothing.
        holder.imageView.setOnClickListener { listener?.onImageClick(it, holder.adapterPosition) }
    }

    override fun getItemCount(): Int = images.size
}
