// Stand-in for the outside sign-in SDK, which no registry serves: only getRandom(),
// the one member this library calls, returning one shared java.util.Random.
package com.vantop.loginsdk.login;

import java.util.Random;

public class UrsSdk {

    private static final Random random = new Random();

    public static Random getRandom() {
        return random;
    }
}
