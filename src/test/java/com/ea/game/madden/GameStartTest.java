/*
 * Launches the game with its expansion file and checks that the splash screen shows and that the
 * engine journal has NativeOnCreate, then InitJNIClasses, SetExpansionFileAvailable and
 * NativeOnResume, in that order.
 */
package com.ea.game.madden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.blast.GameTest;

import engine.Engine;
import engine.GameStart;

import org.junit.Test;

import java.util.List;

public class GameStartTest extends GameTest {
    @Test
    public void withItsExpansionFileTheGameStartsAtTheSplashScreen() throws Exception {
        GameStart.launch(true);
        assertEquals("splash screen", GameStart.screenShown());
        List<String> names = Engine.names();
        int create = names.indexOf("NativeOnCreate");
        int init = names.indexOf("InitJNIClasses");
        int available = names.indexOf("SetExpansionFileAvailable");
        int resume = names.indexOf("NativeOnResume");
        // indexOf answers -1 for a missing name, so a missing call fails this check.
        assertTrue(names.toString(), 0 <= create && create < init && init < available && available < resume);
    }
}
