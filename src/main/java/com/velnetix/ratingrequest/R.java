package com.velnetix.ratingrequest;

public final class R {
    public static final class anim {
        public static final int rr_default_hide_anim = 0x7f05001b;
        public static final int rr_default_show_anim = 0x7f05001c;
    }

    public static final class id {
        public static final int accept_btn = 0x7f0f016f;
        public static final int decline_btn = 0x7f0f016e;
        public static final int feedback = 2131689821;
        public static final int handler = 2131689818;
        public static final int nudge = 2131689819;
        public static final int rating = 2131689820;
        public static final int text = 0x7f0f016b;
    }

    public static final class integer {
        public static final int default_anim_duration = 0x7f0c0007;
        public static final int default_switch_state_anim_delay = 0x7f0c0008;
    }

    public static final class layout {
        public static final int layout_rating_request = 0x7f040044;
        public static final int rating_request_dialog_item = 0x7f040050;
    }

    public static final class styleable {
        public static final int[] RatingRequestAnimation = new int[]{0x7f0101d0, 0x7f0101d1, 0x7f0101d2, 0x7f0101d3, 0x7f0101d4};
        public static final int RatingRequestAnimation_rr_hideAnimation = 0x00000001;
        public static final int RatingRequestAnimation_rr_showAnimation = 0x00000000;
        public static final int RatingRequestAnimation_rr_switchStateAnimationDelay = 0x00000004;
        public static final int RatingRequestAnimation_rr_switchStateInAnim = 0x00000002;
        public static final int RatingRequestAnimation_rr_switchStateOutAnim = 0x00000003;
        public static final int[] RatingRequestDialogItemText = new int[]{0x7f0101d5, 0x7f0101d6, 0x7f0101d7};
        public static final int RatingRequestDialogItemText_rr_acceptBtnText = 0x00000000;
        public static final int RatingRequestDialogItemText_rr_declineBtnText = 0x00000001;
        public static final int RatingRequestDialogItemText_rr_mainText = 0x00000002;
        public static final int[] RatingRequestStyling = new int[]{0x7f0101d8, 0x7f0101d9, 0x7f0101da, 0x7f0101db, 0x7f0101dc, 0x7f0101dd};
        public static final int RatingRequestStyling_rr_acceptButtonBackground = 0x00000002;
        public static final int RatingRequestStyling_rr_acceptButtonTextColor = 0x00000003;
        public static final int RatingRequestStyling_rr_backgroundColor = 0x00000000;
        public static final int RatingRequestStyling_rr_declineButtonBackground = 0x00000004;
        public static final int RatingRequestStyling_rr_declineButtonTextColor = 0x00000005;
        public static final int RatingRequestStyling_rr_textColor = 0x00000001;
        public static final int[] RatingRequestViewText = new int[]{0x7f0101de, 0x7f0101df, 0x7f0101e0, 0x7f0101e1, 0x7f0101e2, 0x7f0101e3, 0x7f0101e4, 0x7f0101e5, 0x7f0101e6};
        public static final int RatingRequestViewText_rr_feedbackAcceptBtnText = 0x00000006;
        public static final int RatingRequestViewText_rr_feedbackDeclineBtnText = 0x00000007;
        public static final int RatingRequestViewText_rr_feedbackMainText = 0x00000008;
        public static final int RatingRequestViewText_rr_nudgeAcceptBtnText = 0x00000000;
        public static final int RatingRequestViewText_rr_nudgeDeclineBtnText = 0x00000001;
        public static final int RatingRequestViewText_rr_nudgeMainText = 0x00000002;
        public static final int RatingRequestViewText_rr_ratingAcceptBtnText = 0x00000003;
        public static final int RatingRequestViewText_rr_ratingDeclineBtnText = 0x00000004;
        public static final int RatingRequestViewText_rr_ratingMainText = 0x00000005;
    }
}
