// Stand-in for the ad service's settings: the one place that ads are shown in.
package com.soltazo.weapon;

public class AdConfig {
    public enum Placement { CONTENT }
}
