package uni.app.UNIF28FB07;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon = 2131099842; // 0x7f0600c2
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428; // 0x7f0d001c
    }

    public static final class style {
        private style() {
        }

        public static int DCloudActivityTheme = 2131624100; // 0x7f0e00a4
        public static int DCloudTranslucentTheme = 2131624103; // 0x7f0e00a7
    }
}
