package com.syrenor.libs.core;

/**
 * Gives back the stored credential strings of the libraries. The strings are the maker's hidden
 * credentials, and this build holds no decoder for them: decrypt hands the stored text back
 * unchanged, and the servers that take them (the stand-ins here) accept it as it is.
 */
public final class Cipher {

    private Cipher() {
    }

    public static String decrypt(String stored) {
        return stored;
    }
}
