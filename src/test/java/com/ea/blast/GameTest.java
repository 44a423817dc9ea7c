package com.ea.blast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ea.game.madden.MaddenMainActivity;

import engine.Engine;
import engine.GameStart;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The game as Android starts it, on a 16:9 landscape display, with the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class GameTest {
    protected ActivityController<MaddenMainActivity> controller;
    protected MaddenMainActivity game;

    @Before
    public void newJournal() {
        Engine.reset();
    }

    /** Starts the game with its expansion file, then empties the journal. */
    protected void start() throws Exception {
        controller = GameStart.launch(true);
        game = controller.get();
        Engine.journal.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The engine's calls of that name, as text. */
    protected static String calls(String name) {
        return Engine.calls(name).toString();
    }
}
