/*
 * Closed set of states for the search screen: Idle and Dismissed are shared singletons that carry
 * no data, and Selected carries the list position that was chosen.
 */
package at.gallavel.emerec.dispatcher;

public abstract class SearchState {
    private SearchState() {
    }

    /**
     * The nested states pass null here to reach the private constructor.
     */
    public SearchState(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this();
    }

    public static final class Idle extends SearchState {
        public static final Idle INSTANCE = new Idle();

        private Idle() {
            super(null);
        }
    }

    public static final class Dismissed extends SearchState {
        public static final Dismissed INSTANCE = new Dismissed();

        private Dismissed() {
            super(null);
        }
    }

    public static final class Selected extends SearchState {
        private final int position;

        public Selected(int position) {
            super(null);
            this.position = position;
        }

        public final int getPosition() {
            return position;
        }
    }


}
