/*
 * Streams the content behind a Uri, read through a ContentResolver, as an OkHttp request body.
 * writeTo copies the whole stream into the sink, and the media type is reported exactly as it was
 * passed in.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.util.Objects;

public class UriRequestBody extends RequestBody {
    private final MediaType mediaType;
    private final ContentResolver resolver;
    private final Uri uri;

    public UriRequestBody(MediaType mediaType, ContentResolver resolver, Uri uri) {
        // Only the uri is checked; mediaType may be null, matching the nullable contentType.
        Objects.requireNonNull(uri, "uri == null");

        this.mediaType = mediaType;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    @Nullable
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // Each call opens a fresh stream, so the body can be written more than once;
        // try-with-resources closes it even when the copy fails.
        try (Source source = Okio.source(resolver.openInputStream(uri))) {
            sink.writeAll(source);
        }
    }

    // Length is unknown in advance, the content is streamed from the resolver.
    @Override
    public long contentLength() {
        return -1;
    }
}
