package com.io.monkeytracking;

import java.util.concurrent.ThreadLocalRandom;

public class NotificationID {

    // a random id in [min, max], so that a new notification doesn't replace one still shown
    public static int getID(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
