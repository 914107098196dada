// Stand-in for the handset's media API (com.sprintpcs.media), which no registry serves: a clip
// holds the sound bytes that Player plays.
package com.sprintpcs.media;

public class Clip {

	final byte[] data;

	public Clip(byte[] data, String type, int priority, int vibration) {
		this.data = data;
	}

}
