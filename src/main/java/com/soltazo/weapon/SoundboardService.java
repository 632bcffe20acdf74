package com.soltazo.weapon;

// The player service of the soundboards, with actions of its own.
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        // Its own prefix keeps its actions apart from those of other AudioService players.
        return "com.soltazo.weapon.soundboard.action.";
    }
}
