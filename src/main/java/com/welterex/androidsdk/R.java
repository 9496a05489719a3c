package com.welterex.androidsdk;

public final class R {
    public static final class layout {
        public static final int activity_test = 2131492893;

        private layout() {
        }
    }

    public static final class raw {
        public static final int passthrough_vflip = 2131689492;
        public static final int video_2d3d_fragment = 2131689505;
        public static final int bitmap_download = 2131689472;
        public static final int convergence_fragment = 2131689475;
        public static final int disp_model_dfffaf8_352_192 = 2131689476;
        public static final int disparity_fragment = 2131689477;
        public static final int dof_fragment = 2131689478;
        public static final int dof_vertex = 2131689479;
        public static final int f2d3d_run430_id100 = 2131689480;
        public static final int forward_mapping_fragment = 2131689481;
        public static final int forward_mapping_vertex = 2131689482;
        public static final int fragment_forward_mapping_fragment = 2131689483;
        public static final int go4v = 2131689488;
        public static final int go4v_fragment = 2131689489;
        public static final int go4v_simplify_07072021 = 2131689490;
        public static final int mirroring_vertex = 2131689491;
        public static final int passthru_fragment = 2131689493;
        public static final int stereo_fragment = 2131689496;
        public static final int texture_download_fragment = 2131689498;
        public static final int vertex = 2131689501;

        private raw() {
        }
    }

    public static final class string {
        public static final int snpe_name = 2131755152;

        private string() {
        }
    }

    private R() {
    }
}
