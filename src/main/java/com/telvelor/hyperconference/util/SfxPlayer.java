/*
 * Plays audio resources as Java Sound clips. rplay resolves a name against this class's resources,
 * play opens the stream into a started clip and returns it, and a listener closes clip and stream
 * on STOP; failures print a stack trace and return null.
 */
package com.telvelor.hyperconference.util;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class SfxPlayer {
    public static Clip play(URL resource) {
        return play(resource, 0);
    }
    
    public static Clip play(URL resource, int loop) {
    	AudioInputStream audioIn = null;
		try {
			audioIn = AudioSystem.getAudioInputStream(resource);
			final AudioInputStream finalIn = audioIn;
			final Clip clip = AudioSystem.getClip();
			clip.open(audioIn);
			// Here 0 plays the clip once; Clip.LOOP_CONTINUOUSLY repeats it until something stops
			// it, and only then does the STOP cleanup run.
			clip.loop(loop);
			clip.addLineListener(
					 new LineListener()
					    {
					        public void update(LineEvent event)
					        {                
					            if (event.getType() == LineEvent.Type.STOP)
					            {
					                clip.close();
					                // The stream stays open for the whole playback and is released
					                // only here, together with the clip.
					                Util.cleanClose(finalIn);
					            }
					        }
					    }
					 );
			clip.start();
			return clip;
		} catch (Exception ex) {
			ex.printStackTrace();
			// If getAudioInputStream threw, audioIn is still null when it reaches cleanClose.
			Util.cleanClose(audioIn);
			return null;
		}
    }

    public static Clip rplay(String resourceString, int loop) {
        return play(SfxPlayer.class.getResource(resourceString), loop);
    }
    
    public static Clip rplay(String resourceString) {
        return play(SfxPlayer.class.getResource(resourceString));
    }
}
