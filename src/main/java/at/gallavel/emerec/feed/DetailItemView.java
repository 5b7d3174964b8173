/*
 * Compound view that shows a titled, selectable value. It inflates a title and value pair into
 * itself and reads the title from a styled attribute. Callers set the value through setText with a
 * Linkify mask, so matching parts of the text become clickable.
 */
package at.gallavel.emerec.feed;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.gallavel.emerec.mobile.R;

public class DetailItemView extends LinearLayout {
    private TextView titleView;
    private TextView valueView;

    public DetailItemView(Context context) {
        this(context, null);
    }

    public DetailItemView(Context context, AttributeSet attrs) {
        // Falls back to the theme's detailViewStyle attribute, so a theme can style these views
        // without each layout repeating the attributes.
        this(context, attrs, R.attr.detailViewStyle);
    }

    public DetailItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Attaching to this layout puts the inflated children directly inside it, which lets
        // findViewById below find text1 and text2.
        LayoutInflater.from(context).inflate(R.layout.view_detail_item, this, true);

        // Attributes resolve from the XML attrs first, then from the style named by defStyle, then
        // from defStyleRes, which is always 0 here.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DetailItemView, defStyle, defStyleRes);

        titleView = findViewById(android.R.id.text1);
        valueView = findViewById(android.R.id.text2);
        // Index 0 is the first attribute declared in the DetailItemView styleable; if it is
        // absent, getText returns null and the title stays empty.
        titleView.setText(a.getText(0));

        // The TypedArray must be recycled once it has been read.
        a.recycle();
    }

    /**
     * mask is a set of Linkify flags, such as Linkify.WEB_URLS | Linkify.PHONE_NUMBERS. addLinks
     * runs after setText because it scans the text the view currently holds.
     */
    public void setText(int mask, CharSequence string) {
        valueView.setText(string);
        valueView.setTextIsSelectable(true);
        Linkify.addLinks(valueView, mask);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
