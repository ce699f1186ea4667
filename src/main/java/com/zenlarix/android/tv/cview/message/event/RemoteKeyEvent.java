/*
 * Turns a key press into an MWKeyEvent whose params hold a client key code and the key state. The
 * private KeyCode table pairs client codes with Android KeyEvent codes. The int constructor looks
 * an entry up by Android code and the String constructor by constant name, and the two isKnown
 * methods let callers test a key first. An unmatched key is still sent, with KeyCode -1.
 */
package com.zenlarix.android.tv.cview.message.event;

import android.view.KeyEvent;

import com.zenlarix.input.key.KeyAction;
import com.zenlarix.android.tv.cview.sse.JsonMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteKeyEvent extends JsonMessage {
    /**
     * keyCode is an Android KeyEvent code: KeyEvent.KEYCODE_DPAD_LEFT becomes KeyCode 37. KeyState
     * is the string form of the KeyAction.
     */
    public RemoteKeyEvent(int keyCode, KeyAction state) throws JSONException {
        super("MWKeyEvent", new JSONObject()
                .put("KeyCode", toKeyCode(keyCode))
                .put("KeyState", state.toString()));
    }

    /**
     * keyName is a KeyCode constant name such as "VK_LEFT", which also gives 37; the match is
     * exact and case-sensitive, so "vk_left" gives -1.
     */
    public RemoteKeyEvent(String keyName, KeyAction state) throws JSONException {
        super("MWKeyEvent", new JSONObject()
                .put("KeyCode", toKeyCodeByName(keyName))
                .put("KeyState", state.toString()));
    }

    /**
     * True when toKeyCode finds a table entry for the Android code, letting callers skip keys the
     * client has no code for.
     */
    public static boolean isKnownKeyCode(int keyCode) {
        return toKeyCode(keyCode) != -1;
    }

    private static int toKeyCode(int keyCode) {
        // Scans the constants in declaration order and returns the client code of the first entry
        // whose Android code matches. Several Android keys can share one client code:
        // KEYCODE_ENTER, KEYCODE_DPAD_CENTER, KEYCODE_BUTTON_A and KEYCODE_BUTTON_START all give
        // 13.
        for (KeyCode k : KeyCode.class.getEnumConstants()) {
            if(k.androidKeyCode == keyCode) {
                return k.keyCode;
            }
        }
        return -1;
    }

    /**
     * Makes the same check by constant name; the String constructor does not check on its own.
     */
    public static boolean isKnownKeyName(String keyName) {
        return toKeyCodeByName(keyName) != -1;
    }

    private static int toKeyCodeByName(String keyName) {
        // An enum without its own toString returns its constant name, so keyName is compared
        // against names like "VK_ENTER"; a null keyName never matches and gives -1.
        for (KeyCode k : KeyCode.class.getEnumConstants()) {
            if(k.toString().equals(keyName)) {
                return k.keyCode;
            }
        }
        return -1;
    }

    // Key code sent to the client, paired with the Android key code it maps from (-1 if none)
    private enum KeyCode {
        /**
         * Entries built with one argument have no Android key and are reached through the String
         * constructor, so "VK_BACK_SPACE" gives 8.
         */
        VK_CANCEL (3),
        VK_BACK_SPACE(8),
        /**
         * Entries with two arguments serve both lookups: KeyEvent.KEYCODE_ENTER and the name
         * "VK_ENTER" both give 13.
         */
        VK_ENTER(13, KeyEvent.KEYCODE_ENTER),
        VK_HOME(36, KeyEvent.KEYCODE_HOME),
        VK_LEFT(37, KeyEvent.KEYCODE_DPAD_LEFT),
        VK_UP(38, KeyEvent.KEYCODE_DPAD_UP),
        VK_RIGHT(39, KeyEvent.KEYCODE_DPAD_RIGHT),
        VK_DOWN(40, KeyEvent.KEYCODE_DPAD_DOWN),
        VK_COMMA(44, KeyEvent.KEYCODE_COMMA),
        VK_PERIOD(46, KeyEvent.KEYCODE_PERIOD),
        VK_FORWARD_SLASH(47),
        /**
         * Digits and letters use contiguous client codes: 48 to 57 for VK_0 to VK_9, and 65 to 90
         * for VK_A to VK_Z.
         */
        VK_0(48, KeyEvent.KEYCODE_0),
        VK_1(49, KeyEvent.KEYCODE_1),
        VK_2(50, KeyEvent.KEYCODE_2),
        VK_3(51, KeyEvent.KEYCODE_3),
        VK_4(52, KeyEvent.KEYCODE_4),
        VK_5(53, KeyEvent.KEYCODE_5),
        VK_6(54, KeyEvent.KEYCODE_6),
        VK_7(55, KeyEvent.KEYCODE_7),
        VK_8(56, KeyEvent.KEYCODE_8),
        VK_9(57, KeyEvent.KEYCODE_9),
        VK_SEMICOLON(59, KeyEvent.KEYCODE_SEMICOLON),
        VK_EQUALS(61, KeyEvent.KEYCODE_EQUALS),
        VK_A(65, KeyEvent.KEYCODE_A),
        VK_B(66, KeyEvent.KEYCODE_B),
        VK_C(67, KeyEvent.KEYCODE_C),
        VK_D(68, KeyEvent.KEYCODE_D),
        VK_E(69, KeyEvent.KEYCODE_E),
        VK_F(70, KeyEvent.KEYCODE_F),
        VK_G(71, KeyEvent.KEYCODE_G),
        VK_H(72, KeyEvent.KEYCODE_H),
        VK_I(73, KeyEvent.KEYCODE_I),
        VK_J(74, KeyEvent.KEYCODE_J),
        VK_K(75, KeyEvent.KEYCODE_K),
        VK_L(76, KeyEvent.KEYCODE_L),
        VK_M(77, KeyEvent.KEYCODE_M),
        VK_N(78, KeyEvent.KEYCODE_N),
        VK_O(79, KeyEvent.KEYCODE_O),
        VK_P(80, KeyEvent.KEYCODE_P),
        VK_Q(81, KeyEvent.KEYCODE_Q),
        VK_R(82, KeyEvent.KEYCODE_R),
        VK_S(83, KeyEvent.KEYCODE_S),
        VK_T(84, KeyEvent.KEYCODE_T),
        VK_U(85, KeyEvent.KEYCODE_U),
        VK_V(86, KeyEvent.KEYCODE_V),
        VK_W(87, KeyEvent.KEYCODE_W),
        VK_X(88, KeyEvent.KEYCODE_X),
        VK_Y(89, KeyEvent.KEYCODE_Y),
        VK_Z(90, KeyEvent.KEYCODE_Z),
        VK_OPEN_BRACKET(91, KeyEvent.KEYCODE_LEFT_BRACKET),
        VK_BACK_SLASH(92, KeyEvent.KEYCODE_BACKSLASH),
        VK_CLOSE_BRACKET(93, KeyEvent.KEYCODE_RIGHT_BRACKET),
        VK_ASTERISK(106),
        VK_PLUS(107, KeyEvent.KEYCODE_PLUS),
        VK_HYPHEN(109),
        VK_SEARCH(112, KeyEvent.KEYCODE_SEARCH),
        VK_DELETE(127, KeyEvent.KEYCODE_DEL),
        VK_HELP(156, KeyEvent.KEYCODE_HELP),
        VK_BACK_QUOTE(192),
        VK_SINGLE_QUOTE(222),
        VK_RED(403, KeyEvent.KEYCODE_PROG_RED),
        VK_GREEN(404, KeyEvent.KEYCODE_PROG_GREEN),
        VK_YELLOW(405, KeyEvent.KEYCODE_PROG_YELLOW),
        VK_BLUE(406, KeyEvent.KEYCODE_PROG_BLUE),
        VK_POWER(409, KeyEvent.KEYCODE_POWER),
        VK_END(411, KeyEvent.KEYCODE_MEDIA_NEXT),
        VK_RESTART_TV(412, KeyEvent.KEYCODE_MEDIA_PREVIOUS),
        VK_STOP(413, KeyEvent.KEYCODE_MEDIA_STOP),
        VK_PLAY(415, KeyEvent.KEYCODE_MEDIA_PLAY),
        VK_RECORD(416, KeyEvent.KEYCODE_MEDIA_RECORD),
        VK_FAST_FWD(417, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
        VK_REWIND(424, KeyEvent.KEYCODE_MEDIA_REWIND),
        VK_CHANNEL_UP(427, KeyEvent.KEYCODE_CHANNEL_UP),
        VK_CHANNEL_DOWN(428, KeyEvent.KEYCODE_CHANNEL_DOWN),
        VK_FAV(433),
        VK_VOLUME_UP(447, KeyEvent.KEYCODE_VOLUME_UP),
        VK_VOLUME_DOWN(448, KeyEvent.KEYCODE_VOLUME_DOWN),
        VK_MUTE(449, KeyEvent.KEYCODE_VOLUME_MUTE),
        VK_INFO(457, KeyEvent.KEYCODE_INFO),
        VK_GUIDE(458, KeyEvent.KEYCODE_GUIDE),
        VK_TELETEXT(459, KeyEvent.KEYCODE_TV_TELETEXT),
        VK_SUBTITLE(460),
        VK_BACK(461, KeyEvent.KEYCODE_BACK),
        VK_MENU(462, KeyEvent.KEYCODE_MENU),
        VK_TV(475, KeyEvent.KEYCODE_TV),
        VK_PVR(476),
        VK_PAUSE_PLAY(477, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
        VK_VOD(478),
        /**
         * From here to VK_N_WITH_CARON every entry has a client code but no Android key, so these
         * entries are reached by name.
         */
        VK_SQUARE_OPEN_BRACKET(503),
        VK_SQUARE_CLOSE_BRACKET(504),
        VK_CURLY_OPEN_BRACKET(505),
        VK_CURLY_CLOSE_BRACKET(506),
        VK_A_WITH_GRAVE(507),
        VK_E_WITH_GRAVE(508),
        VK_EXCLAMATION(509),
        VK_AT_SIGN(510, KeyEvent.KEYCODE_AT),
        VK_HASH(511),
        VK_DOLLAR(512),
        VK_PERCENT(513),
        VK_CARET(514),
        VK_AMPERSAND(515),
        VK_UNDERSCORE(516),
        VK_COLON(517),
        VK_DOUBLE_QUOTE(518),
        VK_TILDE(519),
        VK_OPEN_ANGULAR_BRACKET(520),
        VK_CLOSE_ANGULAR_BRACKET(521),
        VK_QUESTION_MARK(522),
        VK_E_WITH_CIRCUMFLEX(523),
        VK_O_WITH_CIRCUMFLEX(524),
        VK_U_WITH_CIRCUMFLEX(525),
        VK_E_WITH_ACUTE(526),
        VK_A_WITH_DIAERESIS(527),
        VK_O_WITH_DIAERESIS(528),
        VK_BETA_SIGN(529),
        VK_U_WITH_DIAERESIS(530),
        VK_EURO_SIGN(531),
        VK_ACUTE_SIGN(532),
        VK_C_WITH_CEDILLA(533),
        VK_SECTION_SIGN(534),
        VK_POUND_SIGN(535),
        VK_DOUBLE_ACUTE_SIGN(536),
        VK_DIAERESIS_SIGN(537),
        VK_E_WITH_OGONEK(538),
        VK_O_WITH_ACUTE(539),
        VK_A_WITH_OGONEK(540),
        VK_S_WITH_ACUTE(541),
        VK_DOES_NOT_DIVIDE_SIGN(542),
        VK_Z_WITH_DOT_ABOVE(543),
        VK_Z_WITH_ACUTE(544),
        VK_C_WITH_ACUTE(545),
        VK_N_WITH_ACUTE(546),
        VK_E_WITH_DIAERESIS(547),
        VK_I_WITH_DIAERESIS(548),
        VK_A_WITH_CIRCUMFLEX(549),
        VK_U_WITH_GRAVE(550),
        VK_I_WITH_CIRCUMFLEX(551),
        VK_U_WITH_ACUTE(552),
        VK_I_WITH_ACUTE(553),
        VK_A_WITH_ACUTE(554),
        VK_N_WITH_TILDE(555),
        VK_E_WITH_CARON(556),
        VK_R_WITH_CARON(557),
        VK_T_WITH_ACUTE(558),
        VK_Z_WITH_CARON(559),
        VK_U_WITH_RING(560),
        VK_S_WITH_BREVE(561),
        VK_D_WITH_ACUTE(562),
        VK_L_WITH_ACUTE(563),
        VK_Y_WITH_ACUTE(564),
        VK_C_WITH_BREVE(565),
        VK_N_WITH_CARON(566),

        /**
         * VK_KB_ENTER keeps its own client code, 567, separate from VK_ENTER's 13, so numpad Enter
         * and main Enter stay distinguishable.
         */
        VK_KB_ENTER (567, KeyEvent.KEYCODE_NUMPAD_ENTER),
        VK_SETTINGS(568, KeyEvent.KEYCODE_SETTINGS),

        /**
         * These entries use client codes 50001 to 50008, with 50003 unused;
         * KEYCODE_MEDIA_SKIP_BACKWARD, for example, gives 50001.
         */
        VK_REW_SKIP(50001, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD),
        VK_FWD_SKIP(50002, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD),
        VK_APPS(50004),
        VK_AUDIO_TRACK(50005, KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK),
        VK_CC(50006, KeyEvent.KEYCODE_CAPTIONS),
        VK_LAST(50007, KeyEvent.KEYCODE_LAST_CHANNEL),
        VK_CHANNEL_LIST(50008, KeyEvent.KEYCODE_F12),

        /**
         * These aliases reuse another constant's client code, which is already set because enum
         * constants are constructed in declaration order. DPAD center, gamepad A and Start send
         * VK_ENTER's 13, and gamepad B sends VK_BACK's 461. Looking an alias up by name gives the
         * reused code too, so "VK_BUTTON_B" gives 461.
         */
        VK_DPAD_CENTER(VK_ENTER.keyCode, KeyEvent.KEYCODE_DPAD_CENTER),
        VK_BUTTON_A(VK_ENTER.keyCode, KeyEvent.KEYCODE_BUTTON_A),
        VK_BUTTON_B(VK_BACK.keyCode, KeyEvent.KEYCODE_BUTTON_B),
        VK_BUTTON_START(VK_ENTER.keyCode, KeyEvent.KEYCODE_BUTTON_START),
        ;

        private int keyCode;
        private int androidKeyCode;

        KeyCode(int k) {
            keyCode = k;
            androidKeyCode = -1;
        }

        KeyCode(int k, int ak) {
            keyCode = k;
            androidKeyCode = ak;
        }
    }
}
