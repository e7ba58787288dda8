/*
 * Gives the app's raw resource ids plain constant names, so other code can refer to the sounds
 * through RawRes instead of R.raw.
 */
package com.lannorio.detection;

public final class AppRes {

    public static final class RawRes {

        public static final int a_ha_moment = R.raw.a_ha_moment;
        public static final int chirpy = R.raw.chirpy;
        public static final int glass_breaking = R.raw.glass_breaking;
        public static final int martian_gun = R.raw.martian_gun;
        public static final int reload = R.raw.reload;
        public static final int xiaomi_instructions = R.raw.xiaomi_instructions;
    }
}
