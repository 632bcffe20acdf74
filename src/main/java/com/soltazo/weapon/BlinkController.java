package com.soltazo.weapon;

// Holds the step that makes a view blink, one call per tick.
public class BlinkController {
    /**
     * Final, so the step is fixed for the controller's life.
     */
    final Runnable blink;

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }
}
