package jp.co.velralio.tamago.clicker.controller.rvs;

/**
 * Link kind numbers. Kind holds the numbers Link2 switches on; they are 1-based positions in
 * Link2.ALL_ICONS, so kind 2 gives the "youtube" icon. Types maps the TYPE value of a link in the
 * RVS page JSON onto a kind.
 */
public final class LinkTypes {

    private LinkTypes() {
    }

    public static final class Kind {
        public static final int WEB = 1;
        public static final int YOUTUBE = 2;
        public static final int MULTIMEDIA = 3;
        public static final int PHONE = 4;
        public static final int MAPS = 5;
        public static final int TWITTER = 6;
        public static final int EMAIL = 7;
        /** Kinds without their own Link2 branch are parsed as this one. */
        public static final int SAFARI = 8;
        public static final int FRAME = 9;

        private Kind() {
        }
    }

    public static final class Types {
        /** The kind given to a TYPE that codes() does not map. */
        public static final int defaultCode = Kind.SAFARI;

        private Types() {
        }

        /**
         * Indexed by the JSON TYPE (0 is web, 8 is frame). The last entry is defaultCode, so the
         * parser maps indexes 0 to length - 2 and gives every other TYPE defaultCode.
         */
        public static int[] codes() {
            return new int[]{Kind.WEB, Kind.YOUTUBE, Kind.MULTIMEDIA, Kind.PHONE, Kind.MAPS,
                    Kind.TWITTER, Kind.EMAIL, Kind.SAFARI, Kind.FRAME, defaultCode};
        }
    }
}
