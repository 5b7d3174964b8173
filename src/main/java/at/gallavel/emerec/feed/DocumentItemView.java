/*
 * Title-and-value view whose layout comes entirely from view_document_item, inflated into this
 * RelativeLayout. Unlike the detail item view, it reads no styled attributes and adds no links.
 */
package at.gallavel.emerec.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.gallavel.emerec.mobile.R;

public class DocumentItemView extends RelativeLayout {
    private TextView titleView;
    private TextView valueView;

    public DocumentItemView(Context context) {
        super(context);
        init(context);
    }

    public DocumentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DocumentItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor ends here, so both text fields are set before any setter runs.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_document_item, this, true);

        titleView = findViewById(android.R.id.text1);
        valueView = findViewById(android.R.id.text2);
    }

    public void setText(CharSequence string) {
        valueView.setText(string);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
