// Stand-in for android-pdf-viewer (com.github.barteksc.pdfviewer).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;

/**
 * Shows the pages of a PDF file, drawn with Android's PdfRenderer, one below the other (or side by
 * side) in scroll views. A double tap steps the zoom from 1 to midZoom to maxZoom and back.
 * Pages are not snapped or flung one at a time.
 */
public class PDFView extends FrameLayout {
    private float midZoom = 1.75f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private boolean bestQuality;
    private Configurator pending;
    private Configurator loaded;
    private final ScrollView verticalScroll;
    private final LinearLayout pages;
    private final GestureDetector gestures;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        verticalScroll = new ScrollView(context);
        HorizontalScrollView horizontalScroll = new HorizontalScrollView(context);
        pages = new LinearLayout(context);
        horizontalScroll.addView(pages);
        verticalScroll.addView(horizontalScroll);
        addView(verticalScroll);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The zoom jumps at once and stays anchored at the top-left, where the library
                // animates it toward the tapped point.
                zoomTo(zoom < midZoom ? midZoom : zoom < maxZoom ? maxZoom : 1f);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** ARGB_8888 at full resolution; otherwise pages are drawn at half resolution. */
    public void useBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    public float getMidZoom() {
        return midZoom;
    }

    public void setMidZoom(float midZoom) {
        this.midZoom = midZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (loaded != null && loaded.doubletap) {
            gestures.onTouchEvent(ev);
        }
        if (loaded != null && !loaded.swipe && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Configurator config = pending != null ? pending : loaded;
        if (config != null && w > 0 && w != oldw) {
            pending = null;
            post(() -> render(config));
        }
    }

    /**
     * Every page is opened and drawn into a bitmap at once, on the UI thread, when the document
     * loads. The library instead renders parts of the pages in a background thread as they come
     * into view.
     */
    private void render(Configurator config) {
        loaded = config;
        zoom = 1f;
        pages.removeAllViews();
        pages.setOrientation(config.horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int spacing = (int) (config.spacing * getResources().getDisplayMetrics().density);
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(config.file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            int maxPageWidth = 1;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    maxPageWidth = Math.max(maxPageWidth, page.getWidth());
                }
            }
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Pages fit the view's width; without fitEachPage the widest page does.
                    float scale = (float) getWidth() / (config.fitEachPage ? page.getWidth() : maxPageWidth);
                    int width = Math.round(page.getWidth() * scale);
                    int height = Math.round(page.getHeight() * scale);
                    // A lower quality here halves the bitmap's width and height and keeps
                    // ARGB_8888. The library keeps the full size and draws in RGB_565 instead.
                    float quality = bestQuality ? 1f : 0.5f;
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * quality)),
                            Math.max(1, Math.round(height * quality)), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setAntiAlias(config.antialiasing);
                    drawable.setFilterBitmap(config.antialiasing);
                    ImageView image = new ImageView(getContext());
                    image.setScaleType(ImageView.ScaleType.FIT_XY);
                    image.setImageDrawable(drawable);
                    image.setTag(new int[]{width, height});
                    if (config.nightMode) {
                        image.setColorFilter(new ColorMatrixColorFilter(new float[]{
                                -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}));
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                    if (i > 0) {
                        if (config.horizontal) {
                            params.leftMargin = spacing;
                        } else {
                            params.topMargin = spacing;
                        }
                    }
                    pages.addView(image, params);
                }
            }
        } catch (Throwable t) {
            Log.e("PDFView", "load pdf error", t);
        }
        if (config.defaultPage > 0 && config.defaultPage < pages.getChildCount()) {
            post(() -> {
                ImageView page = (ImageView) pages.getChildAt(config.defaultPage);
                verticalScroll.scrollTo(0, page.getTop());
                ((HorizontalScrollView) verticalScroll.getChildAt(0)).scrollTo(page.getLeft(), 0);
            });
        }
    }

    private void zoomTo(float value) {
        zoom = value;
        for (int i = 0; i < pages.getChildCount(); i++) {
            ImageView page = (ImageView) pages.getChildAt(i);
            int[] size = (int[]) page.getTag();
            // Zooming only stretches the bitmaps already drawn, so pages blur as they grow, where
            // the library renders the visible parts again at the new zoom.
            page.getLayoutParams().width = Math.round(size[0] * zoom);
            page.getLayoutParams().height = Math.round(size[1] * zoom);
        }
        pages.requestLayout();
    }

    public class Configurator {
        private final File file;
        private boolean swipe = true;
        private boolean horizontal;
        private boolean doubletap = true;
        private int defaultPage;
        private int spacing;
        private boolean antialiasing = true;
        private boolean fitEachPage;
        private boolean nightMode;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.swipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.horizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.doubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        public Configurator fitEachPage(boolean fitEachPage) {
            this.fitEachPage = fitEachPage;
            return this;
        }

        /** Only free scrolling here: pages are never snapped. */
        public Configurator pageSnap(boolean pageSnap) {
            return this;
        }

        /** Only free scrolling here: a fling is never limited to one page. */
        public Configurator pageFling(boolean pageFling) {
            return this;
        }

        public Configurator nightMode(boolean nightMode) {
            this.nightMode = nightMode;
            return this;
        }

        /** Draws the pages now, or once the view has its size. */
        public void load() {
            if (getWidth() > 0) {
                render(this);
            } else {
                pending = this;
            }
        }
    }
}
