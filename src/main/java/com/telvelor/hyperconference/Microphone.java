package com.telvelor.hyperconference;

import com.telvelor.hyperconference.codec.base.uLaw;
import com.telvelor.hyperconference.net.MessageService;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures microphone audio on its own thread while connected and sends each chunk as uLaw.
 */
public class Microphone implements Runnable {
	volatile Thread parentThread;
	volatile boolean connected;
	MessageService messageService;

	public Microphone(MessageService messageService) {
		this.messageService = messageService;
	}

	public void run() {
		// 8 kHz, 16-bit, mono, signed, little endian
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);

		TargetDataLine microphone = null;

		try {
			microphone = AudioSystem.getTargetDataLine(format);

			microphone.open(format);
			microphone.start();

			// 1024 bytes hold 512 16-bit samples, which is 64 ms at 8 kHz. Each packet encodes to
			// 512 bytes.
			byte[] buffer = new byte[1024];
			System.out.println("Recording...");

			// A thread started by startMic after stopMic takes over from this one
			while (connected && parentThread == Thread.currentThread()) {
				int count = microphone.read(buffer, 0, buffer.length);

				if (count > 0) {
					byte[] compressBuffer = uLaw.encode(buffer, count);
					
					messageService.sendVoicePacket(compressBuffer);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (microphone != null) {
				// Stops the recording and do clean up.
				microphone.stop();
				microphone.close();
			}
		}

		// Clears connected even when an exception ended the loop, then drops the thread reference
		// so startMic can start again; unless a newer thread runs already.
		synchronized (this) {
			if (parentThread == Thread.currentThread()) {
				stopMic();
				parentThread = null;
			}
		}
		System.out.println("Recording stopped");
	}

	public void stopMic() {
		connected = false;
		if (parentThread != null)
			parentThread.interrupt();
	}

	public synchronized void startMic() {
		if (!connected) {
			connected = true;
			parentThread = new Thread(this);
			parentThread.start();
		}
	}
}
