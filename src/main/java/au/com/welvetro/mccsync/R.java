package au.com.welvetro.mccsync;

public final class R {

    public static final class drawable {
        public static int aircraft_photo_m30 = 0x7f070000;
        public static int aircraft_photo_m300 = 0x7f070001;
        public static int aircraft_photo_m30t = 0x7f070002;
        public static int aircraft_photo_m350 = 0x7f070003;
        public static int aircraft_photo_m4 = 0x7f070004;
        public static int aircraft_photo_m400 = 0x7f070005;
        public static int aircraft_photo_m4t = 0x7f070006;
        public static int aircraft_photo_m4td = 0x7f070007;
        public static int aircraft_photo_mavic3e = 0x7f070008;
        public static int aircraft_photo_mavic3m = 0x7f070009;
        public static int aircraft_photo_mavic3t = 0x7f07000a;
        public static int aircraft_photo_mini = 0x7f07000b;
        public static int aircraft_photo_mini3 = 0x7f07000c;
        public static int aircraft_photo_mini3pro = 0x7f07000d;
        public static int aircraft_photo_rc = 0x7f07000e;
        public static int aircraft_photo_rc2 = 0x7f07000f;
        public static int aircraft_photo_rcn1 = 0x7f070010;
        public static int aircraft_photo_rcn3 = 0x7f070011;
        public static int aircraft_photo_rcplus = 0x7f070012;
        public static int aircraft_photo_rcplus2 = 0x7f070013;
        public static int aircraft_photo_rcpro = 0x7f070014;
        public static int aircraft_photo_smartcontroller = 0x7f070015;
        public static int dji_imucali_front_m3e = 0x7f070016;
        public static int dji_imucali_left_m3e = 0x7f070017;
        public static int dji_imucali_ready_m3e = 0x7f070018;
        public static int dji_imucali_right_m3e = 0x7f070019;
        public static int dji_imucali_top_m3e = 0x7f07001a;
        public static int dji_imucali_underside_m3e = 0x7f07001b;
        public static int dji_rccal_done = 0x7f07001c;
        public static int dji_rccal_wheel_left = 0x7f07001d;
        public static int dji_rccal_wheel_right = 0x7f07001e;
        public static int ic_launcher_mark = 0x7f070025;
        public static int ic_stat_update = 0x7f070026;
        public static int radar_icon_dark = 0x7f070037;
        public static int radar_icon_light = 0x7f070038;
        public static int route_agras = 0x7f070039;
        public static int route_area = 0x7f07003a;
        public static int route_facade = 0x7f07003b;
        public static int route_import = 0x7f07003c;
        public static int route_linear = 0x7f07003d;
        public static int route_oblique = 0x7f07003e;
        public static int route_orbit = 0x7f07003f;
        public static int route_smartfarm = 0x7f070040;
        public static int route_waypoint = 0x7f070041;

        private drawable() {}
    }

    public static final class color {
        public static int helm_accent = 0x7f050004;
        public static int helm_dark_bg = 0x7f050005;
        public static int icon_bg = 0x7f050006;

        private color() {}
    }

    public static final class string {
        public static int scan_prompt = 0x7f0d3def;
        public static int scan_title = 0x7f0d3df0;
        public static int scan = 0x7f0d3dee;
        public static int paste_hint = 0x7f0d3aca;
        public static int paste_box = 0x7f0d3ac9;
        public static int paste = 0x7f0d3ac8;
        public static int connect = 0x7f0d024b;
        public static int disconnect = 0x7f0d0298;
        public static int app_name = 0x7f0d00eb;
        public static int revoked = 0x7f0d3d62;
        public static int update_allow_installs = 0x7f0d4758;
        public static int access_fly = 0x7f0d0004;
        public static int access_fly_button = 0x7f0d0005;
        public static int access_read = 0x7f0d0006;
        public static int access_read_button = 0x7f0d0007;
        public static int access_all_files = 0x7f0d0002;
        public static int access_all_files_button = 0x7f0d0003;
        public static int fly_blocked = 0x7f0d0dfc;

        private string() {}
    }

    public static final class id {
        public static int connectButton = 0x7f080038;
        public static int updateButton = 0x7f080084;
        public static int controllerFact = 0x7f08003a;
        public static int aircraftLines = 0x7f08002b;
        public static int aircraftName = 0x7f08002c;
        public static int aircraftPicture = 0x7f08002e;
        public static int aircraftPanel = 0x7f08002d;
        public static int payloadFact = 0x7f080066;
        public static int factsDivider = 0x7f080041;
        public static int firmwareLine = 0x7f080042;
        public static int healthChip = 0x7f080048;
        public static int scanTitle = 0x7f08006f;
        public static int hmsPill = 0x7f08004a;
        public static int scanButton = 0x7f08006e;
        public static int themeButton = 0x7f080080;
        public static int ink_words = 0x7f08004f;
        public static int word_guard = 0x7f08008b;
        public static int pasteHint = 0x7f080065;
        public static int pasteButton = 0x7f080064;
        public static int accessText = 0x7f080003;
        public static int codeInput = 0x7f080037;
        public static int connectedTo = 0x7f080039;
        public static int disconnect = 0x7f08003d;
        public static int lastError = 0x7f080052;
        public static int liveStatus = 0x7f080058;
        public static int lastSync = 0x7f080053;
        public static int appTitle = 0x7f080030;
        public static int counts = 0x7f08003b;
        public static int djiCare = 0x7f08003e;
        public static int flyNote = 0x7f080045;
        public static int accessBox = 0x7f080001;
        public static int orig_bg = 0x7f080060;
        public static int orig_text = 0x7f080061;
        public static int portalButton = 0x7f080067;
        public static int paired = 0x7f080063;
        public static int pairMessage = 0x7f080062;
        public static int albumButton = 0x7f08002f;
        public static int accessButton = 0x7f080002;
        public static int linkCard = 0x7f080056;
        public static int linkChip = 0x7f080057;
        public static int recordsButton = 0x7f080068;
        public static int unpaired = 0x7f080083;
        public static int homeTiles = 0x7f08004b;
        public static int revokedNote = 0x7f08006a;
        public static int modelSwap = 0x7f08005b;
        public static int mccButton = 0x7f08005a;
        public static int jobButton = 0x7f080051;
        public static int liveSwitch = 0x7f080059;
        public static int routesButton = 0x7f08006d;
        public static int cameraViewButton = 0x7f080034;
        public static int droneCheckButton = 0x7f08003f;
        public static int accountButton = 0x7f080025;
        public static int about = 0x7f080000;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0a0000;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int dji_radar_beep_1000 = 0x7f0c0000;
        public static int dji_radar_beep_250 = 0x7f0c0001;
        public static int dji_radar_beep_500 = 0x7f0c0002;

        private raw() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100001;
        public static int update_paths = 0x7f100002;

        private xml() {}
    }

    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f0e0000;
        public static int AppThemeDark = 0x7f0e0001;
        public static int HelmWebTheme = 0x7f0e0002;

        private style() {}
    }
}
