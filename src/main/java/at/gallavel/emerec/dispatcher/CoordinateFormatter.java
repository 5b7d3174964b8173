/*
 * Formats a latitude and longitude pair into text using a MessageFormat pattern read from a string
 * resource. The pattern is built lazily on first use through the Kotlin lazy delegate, so the
 * resource is read only once per formatter. $$delegatedProperties holds the Kotlin property
 * reference for locationFormat.
 */
package at.gallavel.emerec.dispatcher;

import android.content.Context;

import java.text.MessageFormat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class CoordinateFormatter {

    static final KProperty[] $$delegatedProperties;
    private final Context context;
    private final Lazy locationFormatLazy;

    private final MessageFormat getLocationFormat() {
        return (MessageFormat) this.locationFormatLazy.getValue();
    }

    public final String formatLocation(double lat, double lon) {
        // Arguments are passed in a fixed order: {0} is the signed latitude, {1} its absolute
        // value, {2} the signed longitude and {3} its absolute value. With 48.2 and -16.4, {3}
        // receives 16.4, so the pattern can print the hemisphere separately from the magnitude.
        return this.getLocationFormat().format(new Double[]{lat, Math.abs(lat), lon, Math.abs(lon)});
    }

    public CoordinateFormatter(Context context) {
        super();

        this.context = context;
        // The context is captured so the resource string is resolved only when getLocationFormat
        // is first called.
        this.locationFormatLazy = LazyKt.lazy(new Function0<MessageFormat>() {
            @Override
            public final MessageFormat invoke() {
                return new MessageFormat(CoordinateFormatter.this.context.getString(at.gallavel.emerec.mobile.R.string.format_unit_coordinate));
            }
        });
    }

    static {
        PropertyReference1Impl reference = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CoordinateFormatter.class), "locationFormat", "getLocationFormat()Ljava/text/MessageFormat;");
        Reflection.property1(reference);
        $$delegatedProperties = new KProperty[]{reference};
    }
}
