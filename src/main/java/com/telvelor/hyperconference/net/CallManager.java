/*
 * Holds one connected peer's call state: an inactivity countdown on its own thread and a speaker
 * line for that peer's audio. init starts the countdown thread and opens an 8 kHz, 16-bit, mono,
 * signed little-endian line. MessageService calls callKeepAlive whenever that peer sends a packet.
 * If ten one-second ticks pass without one, the thread calls timedOut. voice decodes μ-law bytes
 * onto the line, and destroy stops both the thread and the line.
 */
package com.telvelor.hyperconference.net;

import com.telvelor.hyperconference.UserData;
import com.telvelor.hyperconference.codec.base.uLaw;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class CallManager implements Runnable {

	private MessageService messageService;
	
	private boolean connected;
	private Thread parentThread = null;
	private long nextTimeout = 0;
	private SourceDataLine speaker;
	private UserData userData;
	public CallManager(MessageService messageService, UserData userData) {
		this.userData = userData;
		this.messageService = messageService;
	}
	public void callKeepAlive() {
		// Resets to ten one-second ticks, so a peer that sends nothing for about ten seconds is
		// timed out.
		nextTimeout = 10;
	}
	public UserData getUserData() {
		return userData;
	}
	public void run() {
		nextTimeout = 10;
		while (connected) {
			try {
				Thread.sleep(1000);
				nextTimeout--;
				// connected is cleared first, so when timedOut leads to destroy interrupting this
				// thread, the loop ends instead of ticking again.
				if (nextTimeout <= 0) {
					connected = false;
					messageService.timedOut(userData.address);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		parentThread = null;
	}
	public String toString() {
		return userData.toString();
	}
	public void destroy() {
		connected = false;
		if (parentThread != null) {
			parentThread.interrupt();
		}
		if (speaker != null) {
			speaker.stop();
			speaker.close();
			speaker = null;
		}
	}
	public boolean init() {
		connected = true;
		// While a countdown thread is still alive, init only sets connected and returns false,
		// without reopening the speaker.
		if (parentThread == null) {
			parentThread = new Thread(this);
			parentThread.start();

			AudioFormat format = new AudioFormat(8000.0F, 16, 1, true, false);

			try {
				speaker = AudioSystem.getSourceDataLine(format);
				speaker.open(format);
				speaker.start();
				return true;
			} catch (LineUnavailableException e) {
				if (speaker != null) {
					speaker.stop();
					speaker.close();
					speaker = null;
				}
				e.printStackTrace();
			}
		}
		return false;
	}
	public boolean voice(byte[] data) {
		// Read once: destroy may clear the field from another thread meanwhile
		SourceDataLine speaker = this.speaker;
		if (speaker != null) {
			byte[] raw = uLaw.decode(data);
			speaker.write(raw, 0, raw.length);
			return true;
		}
		return false;
	}
}
