/*
 * One feed row: time, author, linkified message, optional preview image with a tap to open the
 * attachment, and delete, upload and cancel controls. bind stores the message, object id and raw
 * upload status, and the click handlers forward those stored values to the Listener. Control
 * visibility comes first from updateStatusViews and then from bindAuthor, which overrides the
 * delete and done views by ownership. A status 1 or 3 older than six minutes is shown as status 2.
 */
package at.gallavel.emerec.feed.feed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.feed.feed.image.ImageActivity;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model.AccountInfo;
import at.gallavel.emerec.mobile.model2.FeedMessage;
import at.gallavel.emerec.mobile.model2.MediaAttachment;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Date;
import java.util.Locale;

public class FeedViewHolder extends RecyclerView.ViewHolder {
    private final TextView timeView;
    private final TextView authorView;
    private final TextView messageView;
    private final ImageView imageView;
    private final View deleteButton;
    private final RelativeLayout progressLayout;
    private final View uploadButton;
    private final ImageView doneImage;

    /**
     * Boxed so that upload and cancel clicks before the first bind are ignored.
     */
    private Long itemId;
    private FeedMessage item;
    /**
     * The raw stored status, not the six-minute-adjusted value, and it is what a delete click
     * reports.
     */
    private int uploadStatus;
    private Listener listener;

    public FeedViewHolder(View itemView, Listener listener) {
        super(itemView);

        timeView = itemView.findViewById(R.id.time);
        authorView = itemView.findViewById(R.id.author);
        messageView = itemView.findViewById(R.id.message);
        imageView = itemView.findViewById(R.id.image);
        deleteButton = itemView.findViewById(R.id.action_delete);
        progressLayout = itemView.findViewById(R.id.upload_progress);
        uploadButton = itemView.findViewById(R.id.action_upload);
        doneImage = itemView.findViewById(R.id.done_image);

        this.listener = listener;

        deleteButton.setOnClickListener(this::onDeleteClick);
        uploadButton.setOnClickListener(this::onUploadClick);
        progressLayout.setOnClickListener(this::onCancelUploadClick);
    }

    /**
     * Replacing the click listener on each bind keeps a recycled row from opening a previous row's
     * attachment; null clears it.
     */
    private void bindAttachment(final MediaAttachment attachment) {
        if (attachment != null) {
            itemView.setOnClickListener((v) -> {
                openAttachment(attachment, v);
            });
        } else {
            itemView.setOnClickListener(null);
        }
    }

    private void openAttachment(MediaAttachment attachment, View v) {
        try {
            // A null or empty URL shows the same toast as a failure.
            if (attachment.getContentUrl() != null && !attachment.getContentUrl().isEmpty()) {

                Uri uri = Uri.parse(attachment.getContentUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                // types 2 and 3 are played in the video player, everything else is shown as an image
                if (attachment.getType() == 2 ||
                        attachment.getType() == 3) {
                    intent.setClass(itemView.getContext(), VideoViewActivity.class);
                    itemView.getContext().startActivity(intent);
                } else {
                    // Any type other than 2 or 3 opens ImageActivity with the parsed URI.
                    itemView.getContext().startActivity(ImageActivity.createIntent(imageView.getContext(), uri));
                }
            } else {
                Toast.makeText(itemView.getContext(), R.string.feed_url_not_valid, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(itemView.getContext(), R.string.feed_url_not_valid, Toast.LENGTH_SHORT).show();
            String error = "error in bind attachment: " + String.format(Locale.getDefault(),
                    "%s\r\n\r\nMessage:\r\n\r\n%s\r\n\r\nStack Trace:\r\n\r\n%s",
                    new Date(), ex.getMessage(), ex.getStackTrace());

        }
    }

    private void onDeleteClick(View view) {
        // getItemId() is the adapter's stable id, the cursor "_id", not the stored object id that
        // the upload handlers send.
        listener.onDelete(getItemId(), uploadStatus);
    }

    private void onUploadClick(View view) {
        // Upload and cancel need both a bound message and an id.
        if (item != null && itemId != null) {
            listener.onUpload(itemId, item);
        }
    }

    private void onCancelUploadClick(View view) {
        if (item != null && itemId != null) {
            listener.onCancelUpload(itemId, item);
        }
    }

    private void loadPreview(String url) {
        if (url != null && !url.isEmpty()) {
            Glide.with(imageView.getContext())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void bindAuthor(AccountInfo author, int uploadStatus) {
        // A null account id counts as not own.
        boolean isOwn = (
            author.getAccountId() != null &&
            author.getAccountId().equals(AppPreferences.getAccountId(authorView.getContext()))
        );

        // This overrides updateStatusViews: delete is hidden for others' entries and for status 3;
        // for example, an own entry with status 2 shows delete and hides the done image.
        deleteButton.setVisibility(
            isOwn && uploadStatus != 3 ?
            View.VISIBLE :
            View.GONE
        );

        doneImage.setVisibility(
            isOwn && (uploadStatus == 0 ||
                    uploadStatus == 3) ?
            View.VISIBLE :
            View.GONE
        );

        authorView.setText(author.getTitle());
    }

    /**
     * Status 1 shows cancellable progress, 2 shows the upload button, 3 shows done without delete,
     * and any other value shows done with delete.
     */
    private void updateStatusViews(int uploadStatus) {
        if (uploadStatus == 1) {
            progressLayout.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.GONE);
            doneImage.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else if (uploadStatus == 2) {
            progressLayout.setVisibility(View.GONE);
            uploadButton.setVisibility(View.VISIBLE);
            doneImage.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else if (uploadStatus == 3) {
            progressLayout.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            doneImage.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            doneImage.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    private void bindPreview(MediaAttachment attachment) {
        // Tolerates a row layout with no image view.
        if (imageView == null) {
            return;
        }

        if (attachment != null) {
            loadPreview(attachment.getPreviewUrl());
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    void bind(FeedMessage item, int uploadStatus, long itemId) {
        this.item = item;
        this.itemId = itemId;
        this.uploadStatus = uploadStatus;

        setTime(item.getTimestamp());
        setMessage(item.getMessage());
        bindAttachment(item.getAttachment());
        bindPreview(item.getAttachment());

        // entries still in status 1 or 3 after six minutes are shown with status 2
        if ((uploadStatus == 1 ||
                uploadStatus == 3) &&
                (System.currentTimeMillis() - item.getTimestamp()) > 1000 * 60 * 6) {
            uploadStatus = 2;
        }

        // bindAuthor must run after this so that ownership has the last word on delete and done
        // visibility.
        updateStatusViews(uploadStatus);
        bindAuthor(item.getAuthor(), uploadStatus);
    }

    public void setMessage(String message) {
        // The text is set even when hidden, and Linkify then turns URLs, emails and phone numbers
        // into clickable spans.
        messageView.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);
        messageView.setText(message);
        Linkify.addLinks(messageView, Linkify.ALL);
    }

    public void setTime(long timestamp) {
        Context context = timeView.getContext();
        // With a one-day minimum resolution and a three-day transition, recent times read as
        // relative days plus time, and older ones as a numeric date with year and time.
        CharSequence time = DateUtils.getRelativeDateTimeString(
                 context,
                 timestamp,
                 DateUtils.DAY_IN_MILLIS,
                 DateUtils.DAY_IN_MILLIS * 3,
                 DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
            timeView.setText(time);
    }

    /**
     * onDelete receives the adapter stable id and the raw status, while upload and cancel receive
     * the object id and the bound message.
     */
    public interface Listener {
        void onDelete(long itemId, int uploadStatus);
        void onUpload(long itemId, FeedMessage item);
        void onCancelUpload(long itemId, FeedMessage item);
    }
}
