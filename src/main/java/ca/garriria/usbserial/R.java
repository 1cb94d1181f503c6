package ca.garriria.usbserial;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_stat_summit = 2131165339;

        private drawable() {
        }
    }
}
