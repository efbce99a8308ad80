package com.rd.pageindicatorview;

public final class R {
    public static final class id {
        public static final int none = 2131755034;
        public static final int auto = 2131755059;
        public static final int fill = 2131755080;
        public static final int horizontal = 2131755095;
        public static final int vertical = 2131755096;
        public static final int color = 2131755097;
        public static final int drop = 2131755098;
        public static final int scale = 2131755099;
        public static final int slide = 2131755100;
        public static final int swap = 2131755101;
        public static final int thinWorm = 2131755102;
        public static final int worm = 2131755103;
        public static final int off = 2131755104;
        public static final int on = 2131755105;
    }

    public static final class attr {
        public static final int piv_animationDuration = 2130772361;
        public static final int piv_animationType = 2130772362;
        public static final int piv_autoVisibility = 2130772357;
        public static final int piv_count = 2130772351;
        public static final int piv_dynamicCount = 2130772352;
        public static final int piv_interactiveAnimation = 2130772360;
        public static final int piv_orientation = 2130772348;
        public static final int piv_padding = 2130772354;
        public static final int piv_radius = 2130772353;
        public static final int piv_rtl_mode = 2130772363;
        public static final int piv_scaleFactor = 2130772356;
        public static final int piv_select = 2130772350;
        public static final int piv_selectedColor = 2130772359;
        public static final int piv_strokeWidth = 2130772355;
        public static final int piv_unselectedColor = 2130772358;
        public static final int piv_viewPager = 2130772349;
    }

    public static final class styleable {
        public static final int[] PageIndicatorView = {
                attr.piv_orientation,
                attr.piv_viewPager,
                attr.piv_select,
                attr.piv_count,
                attr.piv_dynamicCount,
                attr.piv_radius,
                attr.piv_padding,
                attr.piv_strokeWidth,
                attr.piv_scaleFactor,
                attr.piv_autoVisibility,
                attr.piv_unselectedColor,
                attr.piv_selectedColor,
                attr.piv_interactiveAnimation,
                attr.piv_animationDuration,
                attr.piv_animationType,
                attr.piv_rtl_mode,
        };
        public static final int PageIndicatorView_piv_orientation = 0;
        public static final int PageIndicatorView_piv_viewPager = 1;
        public static final int PageIndicatorView_piv_select = 2;
        public static final int PageIndicatorView_piv_count = 3;
        public static final int PageIndicatorView_piv_dynamicCount = 4;
        public static final int PageIndicatorView_piv_radius = 5;
        public static final int PageIndicatorView_piv_padding = 6;
        public static final int PageIndicatorView_piv_strokeWidth = 7;
        public static final int PageIndicatorView_piv_scaleFactor = 8;
        public static final int PageIndicatorView_piv_autoVisibility = 9;
        public static final int PageIndicatorView_piv_unselectedColor = 10;
        public static final int PageIndicatorView_piv_selectedColor = 11;
        public static final int PageIndicatorView_piv_interactiveAnimation = 12;
        public static final int PageIndicatorView_piv_animationDuration = 13;
        public static final int PageIndicatorView_piv_animationType = 14;
        public static final int PageIndicatorView_piv_rtl_mode = 15;
    }
}
