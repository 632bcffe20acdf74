package com.soltazo.weapon;

// How the players play their tracks.
public enum PlayerType { STREAM }
