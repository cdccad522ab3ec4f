/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no registry serves.
 * The phone's sound chip is a device: this plain stand-in keeps the tune, its state and its gain
 * and tells its listener when it plays (0) and stops (1). It plays no audio.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private SoundListener listener;
    private int state = SOUND_STOPPED;
    private int gain = 255;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public void play(int loops)
    {
        changeState(SOUND_PLAYING);
    }

    public void stop()
    {
        changeState(SOUND_STOPPED);
    }

    public void setGain(int gain)
    {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    private void changeState(int newState)
    {
        state = newState;
        if (listener != null)
        {
            listener.soundStateChanged(this, newState);
        }
    }
}
