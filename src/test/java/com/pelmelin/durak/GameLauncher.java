package com.pelmelin.durak;

import org.junit.Test;

/**
 * Starts the program (README: `xvfb-run -a mvn -B test -Dtest=GameLauncher`): StartActivity on the
 * Android host with the game in an LWJGL3 window, talking to the game server stand-in on loopback.
 * Its name does not end in Test, so the normal test run leaves it out; it runs until the window is
 * closed.
 */
public class GameLauncher extends GameHost {

    @Test
    public void launch() throws Throwable {
        System.out.println("Game server stand-in on " + server.getHost() + ":" + server.getPort()
                + ", servers.json at " + server.getServersJsonUrl() + ", preferences in " + prefsDir);
        runGame(null);
    }
}
