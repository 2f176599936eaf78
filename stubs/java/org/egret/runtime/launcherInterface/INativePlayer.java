/*
 * Stand-in for the Egret native runtime's player interface (the Egret runtime is a game engine that
 * can't be had here; see README). Only the members that the app calls.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    /** A handler for one message name from the game's JS. */
    interface INativeInterface {
        void callback(String message);
    }
}
