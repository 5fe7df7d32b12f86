package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {

    private attr() {}
        public static int fastScrollEnabled = 0x7f0401b9;

        public static int fastScrollHorizontalThumbDrawable = 0x7f0401ba;

        public static int fastScrollHorizontalTrackDrawable = 0x7f0401bb;

        public static int fastScrollVerticalThumbDrawable = 0x7f0401bc;

        public static int fastScrollVerticalTrackDrawable = 0x7f0401bd;

        public static int layoutManager = 0x7f04024d;

        public static int recyclerViewStyle = 0x7f04035d;

        public static int reverseLayout = 0x7f040363;

        public static int spanCount = 0x7f040399;

        public static int stackFromEnd = 0x7f04039f;
    }


    public static final class dimen {

    private dimen() {}
        public static int fastscroll_default_thickness = 0x7f070090;

        public static int fastscroll_margin = 0x7f070091;

        public static int fastscroll_minimum_range = 0x7f070092;

        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f07009a;

        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07009b;

        public static int item_touch_helper_swipe_escape_velocity = 0x7f07009c;
    }


    public static final class id {

    private id() {}
        public static int item_touch_helper_previous_elevation = 0x7f0900e0;
    }


    public static final class styleable {

    private styleable() {}
        public static int RecyclerView_android_clipToPadding = 0x00000001;

        public static int RecyclerView_android_descendantFocusability = 0x00000002;

        public static int RecyclerView_android_orientation = 0x00000000;

        public static int RecyclerView_fastScrollEnabled = 0x00000003;

        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;

        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;

        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;

        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;

        public static int RecyclerView_layoutManager = 0x00000008;

        public static int RecyclerView_reverseLayout = 0x00000009;

        public static int RecyclerView_spanCount = 0x0000000a;

        public static int RecyclerView_stackFromEnd = 0x0000000b;

        // Order: orientation, clipToPadding, descendantFocusability,
        //   fastScrollEnabled, fastScrollHorizontalThumbDrawable, fastScrollHorizontalTrackDrawable,
        //   fastScrollVerticalThumbDrawable, fastScrollVerticalTrackDrawable,
        //   layoutManager, reverseLayout, spanCount, stackFromEnd
        public static int[] RecyclerView = {
            android.R.attr.orientation,
            android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability,
            0x7f0401b9, 0x7f0401ba, 0x7f0401bb, 0x7f0401bc, 0x7f0401bd,
            0x7f04024d, 0x7f040363, 0x7f040399, 0x7f04039f
        };
    }

}
