package soft.eac.pushes;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int default_notification_channel_id = 2131886203;
    }
}
