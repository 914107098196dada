// Stand-in for the handset's media API (com.sprintpcs.media), which no registry serves: plays a
// clip's MIDI bytes once through the JDK's sequencer, and nothing where there is no clip or no
// MIDI device.
package com.sprintpcs.media;

import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

public class Player {

	private static Sequencer sequencer;

	public static synchronized void play(Clip clip, int id) {
		if (clip == null)
			return;
		try {
			if (sequencer == null) {
				sequencer = MidiSystem.getSequencer();
				sequencer.open();
			}
			sequencer.stop();
			sequencer.setSequence(new ByteArrayInputStream(clip.data));
			sequencer.start();
		} catch (Exception e) {
		}
	}

	public static synchronized void stop() {
		if (sequencer != null && sequencer.isOpen())
			sequencer.stop();
	}

}
