package com.dorrotec.Vision3D;

/**
 * Build-time ID catalog for Android resources.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503c0;

        private color() {}
    }

    public static final class drawable {
        public static int control_panel_background = 0x7f070098;
        public static int editable_value_background = 0x7f07009e;
        /** Compass icon resource identifier. */
        public static int ic_compass = 0x7f0700aa;
        /** Delete action icon. */
        public static int ic_delete = 0x7f0700ab;
        /** Folder icon. */
        public static int ic_folder = 0x7f0700ae;
        /** Default adaptive launcher background resource. */
        public static int ic_launcher_background = 0x7f0700b0;
        /** Default adaptive launcher foreground resource. */
        public static int ic_launcher_foreground = 0x7f0700b1;
        /** Location pin icon. */
        public static int ic_location_pin = 0x7f0700b2;
        public static int input_outline = 0x7f0700bc;
        public static int panel_background = 0x7f070108;
        public static int secondary_button_background = 0x7f070109;
        public static int start_button_background = 0x7f07010a;

        private drawable() {}
    }

    public static final class id {
        /** Accuracy field. */
        public static int Accuracy = 0x7f080001;
        /** Altitude field. */
        public static int Alt = 0x7f080002;
        /** Compass quality readout. */
        public static int CompassQuality = 0x7f080006;
        public static int Grid = 0x7f080008;
        /** Latitude field. */
        public static int Lat = 0x7f080009;
        public static int Link = 0x7f08000a;
        /** Longitude field. */
        public static int Lon = 0x7f08000b;
        /** Magnetic declination field. */
        public static int MagDecl = 0x7f08000d;
        public static int NImages = 0x7f08000e;
        public static int NImages0 = 0x7f08000f;
        /** Axis-0 orientation field. */
        public static int Or0 = 0x7f080011;
        /** Axis-1 orientation field. */
        public static int Or1 = 0x7f080012;
        /** Axis-2 orientation field. */
        public static int Or2 = 0x7f080013;
        /** Pitch field. */
        public static int Pitch = 0x7f080014;
        /** Roll field. */
        public static int Roll = 0x7f080015;
        /** X-axis acceleration field. */
        public static int XAcc = 0x7f08001d;
        /** Y-axis acceleration field. */
        public static int YAcc = 0x7f08001e;
        /** Yaw field. */
        public static int Yaw = 0x7f08001f;
        /** Z-axis acceleration field. */
        public static int ZAcc = 0x7f080020;
        public static int aAngles = 0x7f080021;
        /** Banner ad view. */
        public static int adView = 0x7f08005b;
        /** Delete files button. */
        public static int bDeleteFiles = 0x7f080074;
        /** Button for picking a destination folder. */
        public static int bPickFolder = 0x7f080075;
        /** Start button. */
        public static int bStart = 0x7f080076;
        /** Stop button. */
        public static int bStop = 0x7f080077;
        /** Camera texture view. */
        public static int cameraTexture = 0x7f08008c;
        /** Control bar. */
        public static int controlBar = 0x7f0800aa;
        /** Control panel. */
        public static int controlPanel = 0x7f0800ab;
        /** Countdown overlay. */
        public static int countdownOverlay = 0x7f0800ae;
        /** Delay input field. */
        public static int delayMs = 0x7f0800bb;
        /** Angles label. */
        public static int lAngles = 0x7f08011c;
        /** Compass-quality label. */
        public static int lCompassQuality = 0x7f08011d;
        public static int lDummy = 0x7f08011e;
        /** GPS label. */
        public static int lGPS = 0x7f08011f;
        /** Location section label. */
        public static int lLoc = 0x7f080120;
        /** Magnetic-declination label. */
        public static int lMagDecl = 0x7f080121;
        public static int lOr0 = 0x7f080122;
        public static int lOr1 = 0x7f080123;
        public static int lOr2 = 0x7f080124;
        /** Orientation section label. */
        public static int lOrientation = 0x7f080125;
        /** Pitch label. */
        public static int lPitch = 0x7f080126;
        /** Roll label. */
        public static int lRoll = 0x7f080127;
        /** Yaw label. */
        public static int lYaw = 0x7f080128;
        /** Divider between location and orientation fields. */
        public static int locationOrientationDivider = 0x7f080134;
        /** Divider between orientation and info fields. */
        public static int orientationInfoDivider = 0x7f08019c;
        public static int previewView = 0x7f0801b0;
        public static int randomizePercent = 0x7f0801b4;
        /** Settings divider. */
        public static int settingsDivider = 0x7f0801d7;
        /** Start-delay input field in seconds. */
        public static int startDelaySeconds = 0x7f0801f4;
        /** Ad privacy text. */
        public static int tv_ad_privacy = 0x7f080234;
        /** Privacy policy text. */
        public static int tv_privacy = 0x7f080235;

        private id() {}
    }

    public static final class layout {
        /** Main activity layout. */
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        /** Default launcher icon resource. */
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        /** Application display name. */
        public static int app_name = 0x7f0f001c;
        public static int compass_quality_calibrating = 0x7f0f0040;
        public static int compass_quality_estimated = 0x7f0f0041;
        public static int compass_quality_high = 0x7f0f0042;
        public static int compass_quality_label = 0x7f0f0043;
        public static int compass_quality_low = 0x7f0f0044;
        public static int compass_quality_medium = 0x7f0f0045;
        public static int compass_quality_unknown = 0x7f0f0046;
        public static int compass_quality_unreliable = 0x7f0f0047;
        public static int delete_files = 0x7f0f0049;
        public static int pick_folder = 0x7f0f00d3;
        public static int privacy_policy_text = 0x7f0f00d4;
        public static int privacy_policy_title = 0x7f0f00d5;
        public static int uLink = 0x7f0f00e4;

        private string() {}
    }

    public static final class style {
        /** Base application theme. */
        public static int Base_Theme_Vision3D = 0x7f100077;
        /** Application theme. */
        public static int Theme_Vision3D = 0x7f1002ba;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
