package com.example.inkblotengine;

public final class R {

    private R() {}

    public static final class drawable {
        public static int inkblot_sdf_01 = 0x7f040007;
        public static int inkblot_sdf_02 = 0x7f040008;
        public static int inkblot_sdf_03 = 0x7f040009;
        public static int inkblot_sdf_04 = 0x7f04000a;
        public static int inkblot_sdf_05 = 0x7f04000b;
        public static int inkblot_sdf_06 = 0x7f04000c;
        public static int inkblot_sdf_07 = 0x7f04000d;
        public static int inkblot_sdf_08 = 0x7f04000e;
        public static int inkblot_sdf_09 = 0x7f04000f;
        public static int inkblot_sdf_10 = 0x7f040010;
        public static int inkblot_sdf_11 = 0x7f040011;
        public static int inkblot_sdf_12 = 0x7f040012;
        public static int inkblot_sdf_13 = 0x7f040013;
        public static int inkblot_sdf_14 = 0x7f040014;
        public static int inkblot_sdf_15 = 0x7f040015;
        public static int inkblot_sdf_16 = 0x7f040016;
        public static int inkblot_sdf_17 = 0x7f040017;
        public static int inkblot_sdf_18 = 0x7f040018;
        public static int inkblot_sdf_19 = 0x7f040019;
        public static int inkblot_sdf_20 = 0x7f04001a;
        public static int inkblot_sdf_21 = 0x7f04001b;
        public static int inkblot_sdf_22 = 0x7f04001c;
        public static int inkblot_sdf_23 = 0x7f04001d;
        public static int inkblot_sdf_24 = 0x7f04001e;
        public static int inkblot_sdf_25 = 0x7f04001f;
        public static int inkblot_sdf_26 = 0x7f040020;
        public static int inkblot_sdf_27 = 0x7f040021;
        public static int inkblot_sdf_28 = 0x7f040022;
        public static int inkblot_sdf_29 = 0x7f040023;
        public static int inkblot_sdf_30 = 0x7f040024;

        public static int ic_settings = 0x7f040006;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080003;
        public static int demo_back = 0x7f08000f;
        public static int demo_pause = 0x7f08001a;
        public static int demo_resume = 0x7f08001d;
        public static int demo_settings = 0x7f08001e;
        public static int demo_randomize_seed = 0x7f08001b;
        public static int demo_ink_color = 0x7f080019;
        public static int demo_color_value = 0x7f080012;
        public static int demo_speed = 0x7f080025;
        public static int demo_distortion = 0x7f080015;
        public static int demo_control_value = 0x7f080013;
        public static int demo_shimmer = 0x7f08001f;
        public static int demo_shimmer_off = 0x7f080020;
        public static int demo_glow = 0x7f080016;
        public static int demo_shimmer_smoke_veins = 0x7f080022;
        public static int demo_shimmer_type_value = 0x7f080024;
        public static int demo_shimmer_speed = 0x7f080023;
        public static int demo_shimmer_opacity = 0x7f080021;
        public static int demo_glow_color = 0x7f080017;
        public static int demo_glow_color_value = 0x7f080018;
        public static int demo_backend_agsl = 0x7f080010;
        public static int demo_backend_canvas = 0x7f080011;
        public static int demo_renderer_description = 0x7f08001c;
        public static int demo_debug_text = 0x7f080014;
        public static int demo_state_running = 0x7f080027;
        public static int demo_state_paused = 0x7f080026;

        private string() {}
    }
}
