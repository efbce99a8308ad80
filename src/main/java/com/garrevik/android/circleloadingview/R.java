package com.garrevik.android.circleloadingview;

public final class R {
    public static final class attr{
        public static final int circleloadingview__cl_circleRadius = 0x7f0100fc;
        public static final int circleloadingview__cl_fillAnimationDuration = 0x7f0100fd;
        public static final int circleloadingview__cl_circleStrokeSize = 0x7f0100fe;
        public static final int circleloadingview__cl_src = 0x7f0100ff;


    }
    public static final class styleable{
        // array type resource.

        public static final int[] CircleLoadingView = {
                attr.circleloadingview__cl_circleRadius,
                attr.circleloadingview__cl_fillAnimationDuration,
                attr.circleloadingview__cl_circleStrokeSize,
                attr.circleloadingview__cl_src,
        };
        public static final int CircleLoadingView_circleloadingview__cl_circleRadius = 0;
        public static final int CircleLoadingView_circleloadingview__cl_circleStrokeSize = 2;
        public static final int CircleLoadingView_circleloadingview__cl_fillAnimationDuration = 1;
        public static final int CircleLoadingView_circleloadingview__cl_src = 3;
    }
}
