/*
 * Models the state of a loaded value as one of four kinds: Success, Error with its Throwable,
 * Loading with an optional previous value, and Empty with none. The private constructor lets only
 * the nested classes extend Resource, so callers branch with instanceof, as KeepDataFunc and
 * ResourceKt do. Each subclass except Empty keeps its own copy of the value and defines equality
 * by kind plus value, and for Error also by error.
 */
package at.gallavel.emerec.mobile.navigation;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

/**
 * Sealed base class; marks the value and tags the type of all events.
 */
public abstract class Resource<T> {

    private Resource(T value) {
        this.value = value;
    }


    /**
     * Set by every subclass through super; Empty leaves it null.
     */
    private final T value;

    public T getValue() {
        return value;
    }

    /**
     * Success may hold null; mapResource turns a null mapped result into Empty instead.
     */
    public static final class Success<T> extends Resource<T> {
        private final T value;

        public Success(T value) {
            super(value);
            this.value = value;
        }

        @Override
        public T getValue() {
            return value;
        }

        public String toString() {
            return "✔ " + this.getValue();
        }

        /**
         * Equal only to another Success with an equal value, so Success(null) equals Success(null)
         * but never a Loading holding the same value.
         */
        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof Success) {
                    Success other = (Success) o;
                    if (Objects.equals(this.getValue(), other.getValue())) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            Object value = this.getValue();
            return value != null ? value.hashCode() : 0;
        }
    }

    public static final class Error<T> extends Resource<T> {
        private final T value;
        private final Throwable error;

        public Error(T value, Throwable error) {
            super(value);
            // The value may be null but the error must not be; a null error throws before the
            // subclass fields are set.
            Intrinsics.checkParameterIsNotNull(error, "error");
            this.value = value;
            this.error = error;
        }

        @Override
        public T getValue() {
            return value;
        }

        public final Throwable getError() {
            return this.error;
        }

        public String toString() {
            return "❌ " + this.getValue() + "; error=" + this.error;
        }

        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof Error) {
                    Error other = (Error) o;
                    if (Objects.equals(this.getValue(), other.getValue()) && Objects.equals(this.error, other.error)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            Object value = this.getValue();
            // Computes 31 times the value hash plus the error hash, with null counting as 0, which
            // matches equals on both fields.
            int result = (value != null ? value.hashCode() : 0) * 31;
            Throwable throwable = this.error;
            return result + (throwable != null ? throwable.hashCode() : 0);
        }
    }

    public static final class Loading<T> extends Resource<T> {
        private final T value;

        @Override
        public T getValue() {
            return value;
        }

        public String toString() {
            return "↺ " + this.getValue();
        }

        public Loading(T value) {
            super(value);
            this.value = value;
        }

        /**
         * Loading without a previous value, so getValue returns null.
         */
        public Loading() {
            this(null);
        }

        public boolean equals(Object o) {
            if (this != o) {
                if (o instanceof Loading) {
                    Loading other = (Loading) o;
                    if (Objects.equals(this.getValue(), other.getValue())) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            Object value = this.getValue();
            return value != null ? value.hashCode() : 0;
        }
    }

    /**
     * Empty does not override equals or hashCode, so two Empty instances are equal only when they
     * are the same object.
     */
    public static final class Empty<T> extends Resource<T> {
        public Empty() {
            super(null);
        }

        public String toString() {
            return "∅";
        }
    }
}
