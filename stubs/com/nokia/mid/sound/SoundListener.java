/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.sound.SoundListener, which no registry serves.
 * A Sound tells its listener when it starts playing (0) and when it stops (1).
 */
package com.nokia.mid.sound;

public interface SoundListener
{
    void soundStateChanged(Sound sound, int event);
}
