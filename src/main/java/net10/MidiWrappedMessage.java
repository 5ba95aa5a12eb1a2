/*
 * Carries raw MIDI bytes as a MidiMessage without checking their content.
 */
package net10;

import javax.sound.midi.MidiMessage;

class MidiWrappedMessage extends MidiMessage {
	//	コンストラクタ
	public MidiWrappedMessage(byte[] data) {
		super(data);
	}

	@Override
	public Object clone() {
		return new MidiWrappedMessage(getMessage().clone());
	}
	
	

}
