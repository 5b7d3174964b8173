/*
 * Stacks a badge on top of a background drawable, with the background at index 0 and the badge at
 * index 1. On every bounds change it insets the badge layer so the badge takes 45% of the width
 * and height, in the bottom-right corner, pulled in from the edges by a small margin.
 */
package at.gallavel.emerec.feed.feed;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class BadgeLayerDrawable extends LayerDrawable {
    public BadgeLayerDrawable(BadgeDrawable badgeDrawable, Drawable backgroundDrawable) {
        super(new Drawable[]{backgroundDrawable, badgeDrawable});
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        double percentageSize = 0.45D;
        // The casts truncate, so 45% of 101 px gives 45.
        int width = (int) ((double) bounds.width() * percentageSize);
        int height = (int) ((double) bounds.height() * percentageSize);
        // margin from the corner: 5% of the diagonal, projected onto each axis
        double offset = (float) Math.sqrt((float) bounds.width() * (float) bounds.width() + (float) bounds.height() * (float) bounds.height()) * 0.05D / (float) Math.sqrt(2.0D);
        // Example with 100x100 bounds: width is 45, width/2 is 22, the offset is about 5.0, so
        // xOffset = (int)(78 - 5.0) - 22 = 51 and the right inset is 100 - 51 - 45 = 4.
        int xOffset = (int) ((double) (bounds.width() - width / 2) - offset) - width / 2;
        int yOffset = (int) ((double) (bounds.height() - height / 2) - offset) - height / 2;
        // The insets go on layer 1, the badge, and they are set before super.onBoundsChange so the
        // layer bounds are computed with them.
        this.setLayerInset(1, xOffset, yOffset, bounds.width() - xOffset - width, bounds.height() - yOffset - height);
        super.onBoundsChange(bounds);
    }
}
