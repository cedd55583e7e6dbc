package local.wawasleep;

/** Minimal compiled resource references. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int contact_chevron = 0x7f070057;
        public static int launcher_frog = 0x7f070058;
        public static int speech_bubble_tail = 0x7f070065;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int celebration = 0x7f0d0000;

        private raw() {
        }
    }

    public static final class color {
        public static int launcher_background = 0x7f050033;

        private color() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f0e001b;
        public static int allow_count = 0x7f0e001c;
        public static int allow_title_count = 0x7f0e001d;
        public static int default_allowed_app = 0x7f0e001f;
        public static int developer_faq_url = 0x7f0e0021;
        public static int developer_x_url = 0x7f0e0022;
        public static int developer_xiaohongshu_url = 0x7f0e0023;
        public static int developer_email = 0x7f0e0020;
        public static int lock_end_time = 0x7f0e0024;
        public static int lock_not_authorized = 0x7f0e0025;
        public static int lock_resumes_in = 0x7f0e0026;
        public static int lock_start_time = 0x7f0e0027;
        public static int quota_available = 0x7f0e0028;
        public static int quota_remaining = 0x7f0e0029;
        public static int sleep_goal_locked = 0x7f0e002b;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WawaSleep = 0x7f0f010a;

        private style() {
        }
    }

    public static final class xml {
        public static int app_lock = 0x7f110000;

        private xml() {
        }
    }
}
