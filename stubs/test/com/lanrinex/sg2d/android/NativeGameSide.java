/*
 * STAND-IN for the SG2D engine's native side of ServiceProvider.sendGameMessage, which is the
 * engine's and not here. Registered as a Robolectric shadow in robolectric.properties; it keeps and
 * prints each message that the Java side sends to the game.
 */
package com.lanrinex.sg2d.android;

import com.lanrinex.tdzmclient.sp.core.ServiceProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ServiceProvider.class)
public class NativeGameSide {
    /**
     * Each message as "code:data", oldest first.
     */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void sendGameMessage(ServiceProvider sp, int msg, String data) {
        System.out.println("game hears: " + msg + " \"" + data + "\"");
        received.add(msg + ":" + data);
    }
}
