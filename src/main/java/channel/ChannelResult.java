/*
 * Represents channel results as plain Objects, because wrap returns its argument unchanged. A
 * success is the element itself, a failure is the single shared FAILED instance, and a closed
 * result is a ClosedResult holding the cause. ClosedResult extends FailedResult, so one instanceof
 * FailedResult test catches both failure kinds, while an identity check against FAILED isolates a
 * plain failure. The Companion bundles the three factory methods.
 */
package channel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChannelResult<T> {




    public static final class Companion {



        @NotNull
        public final <E> Object failure() {
            // Always the same FAILED instance, created once in the static initializer.
            return ChannelResult.wrap(ChannelResult.getFailed());
        }

        @NotNull
        public final <E> Object success(E value) {
            return ChannelResult.wrap(value);
        }

        @NotNull
        public final <E> Object closed(@Nullable Throwable cause) {
            // Creates a new ClosedResult on each call; two of them compare equal when their causes
            // are equal.
            return ChannelResult.wrap(new ClosedResult(cause));
        }




        public Companion() {

        }

        /**
         * The marker argument is ignored and the no-argument constructor runs.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

    }


    public static class FailedResult {
        @NotNull
        @Override
        public String toString() {
            return "Failed";
        }
    }


    public static final class ClosedResult extends FailedResult {
        @Nullable
        public final Throwable cause;

        public ClosedResult(@Nullable Throwable cause) {
            this.cause = cause;
        }


        @Override
        public boolean equals(@Nullable Object other) {
            boolean equal;
            if (other instanceof ClosedResult) {
                // areEqual is null-safe, so two ClosedResults with null causes are equal; hashCode
                // returns 0 in that case to match.
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.cause, ((ClosedResult) other).cause)) {
                    equal = true;
                    return equal;
                }
            }

            equal = false;
            return equal;
        }

        @Override
        public int hashCode() {
            Throwable cause = this.cause;
            return cause != null ? cause.hashCode() : 0;
        }

        @NotNull
        @Override
        public String toString() {
            return "Closed(" + this.cause + ")";
        }
    }




    @NotNull
    public static final Companion COMPANION;

    @NotNull
    public static final FailedResult FAILED;
    static {
        COMPANION = new Companion(null);
        FAILED = new FailedResult();
    }


    @NotNull
    public static final FailedResult getFailed() {
        return FAILED;
    }

    // the result is carried as the bare value
    @NotNull
    public static <T> Object wrap(@Nullable Object value) {
        return value;
    }

}
