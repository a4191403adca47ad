package androidx.cardview;

public final class R {

    private R() {
    }

    public static final class attr { // androidx.cardview.R$attr

        private attr() {
        }
        public static final int cardBackgroundColor = 2130903149;

        public static final int cardCornerRadius = 2130903150;

        public static final int cardElevation = 2130903151;

        public static final int cardMaxElevation = 2130903153;

        public static final int cardPreventCornerOverlap = 2130903154;

        public static final int cardUseCompatPadding = 2130903155;

        public static final int cardViewStyle = 2130903156;

        public static final int contentPadding = 2130903229;

        public static final int contentPaddingBottom = 2130903230;

        public static final int contentPaddingLeft = 2130903231;

        public static final int contentPaddingRight = 2130903232;

        public static final int contentPaddingTop = 2130903233;
    }

    public static final class color { // androidx.cardview.R$color

        private color() {
        }
        public static final int cardview_dark_background = 2131034156;

        public static final int cardview_light_background = 2131034157;

        public static final int cardview_shadow_end_color = 2131034158;

        public static final int cardview_shadow_start_color = 2131034159;
    }

    public static final class dimen { // androidx.cardview.R$dimen

        private dimen() {
        }
        public static final int cardview_compat_inset_shadow = 2131099731;

        public static final int cardview_default_elevation = 2131099732;

        public static final int cardview_default_radius = 2131099733;
    }

    public static final class style { // androidx.cardview.R$style

        private style() {
        }
        public static final int Base_CardView = 2131820562;

        public static final int CardView = 2131820776;

        public static final int CardView_Dark = 2131820777;

        public static final int CardView_Light = 2131820778;
    }

    public static final class styleable { // androidx.cardview.R$styleable

        private styleable() {
        }
        public static final int[] CardView = {
            0x101013f, 0x1010140, 0x7f03006d, 0x7f03006e, 0x7f03006f, 0x7f030071, 0x7f030072,
            0x7f030073, 0x7f0300bd, 0x7f0300be, 0x7f0300bf, 0x7f0300c0, 0x7f0300c1
        };

        public static final int CardView_android_minHeight = 1;

        public static final int CardView_android_minWidth = 0;

        public static final int CardView_cardBackgroundColor = 2;

        public static final int CardView_cardCornerRadius = 3;

        public static final int CardView_cardElevation = 4;

        public static final int CardView_cardMaxElevation = 5;

        public static final int CardView_cardPreventCornerOverlap = 6;

        public static final int CardView_cardUseCompatPadding = 7;

        public static final int CardView_contentPadding = 8;

        public static final int CardView_contentPaddingBottom = 9;

        public static final int CardView_contentPaddingLeft = 10;

        public static final int CardView_contentPaddingRight = 11;

        public static final int CardView_contentPaddingTop = 12;
    }
}
