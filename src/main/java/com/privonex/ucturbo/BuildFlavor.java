/*
 * Compile-time build switches and fixed strings read elsewhere; every field is a static final
 * constant, so changing one takes a rebuild.
 */
package com.privonex.ucturbo;

final class BuildFlavor {
    static final boolean BETA = true;

    static final boolean DEVELOPER = false;

    static final String UPDATE = "";

    static final String FEEDBACK = "user@mail.example";

    static final boolean ENGINE = true;

    static final boolean RISKY = true;

    static final boolean OWNER = false;

    static final String SOCIAL = "https://instagram.com/sample_profile";

    static final String CONTACT = "user@mail.example";

    static final boolean TEST = false;
}
