package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's sound device: no sound is made. A clip opens its resource like the
 * device does, so a missing file fails the constructor.
 */
public class AudioClip
{
    public AudioClip(final int type, final String name) throws IOException {
        final InputStream in = AudioClip.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
    }

    public void play(final int loop, final int volume) {
    }

    public void stop() {
    }
}
