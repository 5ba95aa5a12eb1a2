/*
 * Checks FilterSelector, a panel of check boxes whose judgePass decides whether a MIDI message
 * goes through. Each test builds the panel on the event thread, finds boxes by their label, clicks
 * them there, and then calls judgePass directly. The "Use MIDI Filter" box enables the type and
 * channel boxes. While it is off, every message passes whatever is ticked; while it is on, a
 * ticked type or channel blocks just its own messages.
 */
package net10;

import static net10.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class FilterSelectorTest {

	/**
	 * Matches the label exactly, so a renamed box makes find return null and the caller fails with
	 * a NullPointerException.
	 */
	private static JCheckBox box(FilterSelector filter, String text) {
		return find(filter, JCheckBox.class, c -> c.getText().equals(text));
	}

	/**
	 * Gives each later test the same start: the filter switched on and nothing else ticked.
	 */
	private static FilterSelector filterOn() throws Exception {
		FilterSelector filter = edt(() -> new FilterSelector());
		edt(() -> box(filter, "Use MIDI Filter").doClick());
		return filter;
	}

	/**
	 * Each int is cut to its low byte, and SysexMessage accepts only data whose first byte is 0xF0
	 * or 0xF7.
	 */
	private static MidiMessage sysex(int... bytes) throws Exception {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		return new SysexMessage(data, data.length);
	}

	@Test
	void switchUnlocksTheBoxesAndOffLetsEverythingPass() throws Exception {
		FilterSelector filter = edt(() -> new FilterSelector());
		assertFalse(box(filter, "NoteON/OFF").isEnabled());
		assertFalse(box(filter, "CH16").isEnabled());
		// A tick made while the boxes are disabled still counts: with the switch off the note
		// passes here, and once the switch is on the same tick blocks it.
		box(filter, "NoteON/OFF").setSelected(true);
		assertTrue(filter.judgePass(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100)));

		edt(() -> box(filter, "Use MIDI Filter").doClick());
		assertTrue(box(filter, "NoteON/OFF").isEnabled());
		assertTrue(box(filter, "CH16").isEnabled());
		assertFalse(filter.judgePass(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100)));

		// Clicking the switch again turns it off and disables the boxes again.
		edt(() -> box(filter, "Use MIDI Filter").doClick());
		assertFalse(box(filter, "PitchBend").isEnabled());
	}

	@Test
	void eachTickedTypeFiltersOutItsMessagesAndNoOther() throws Exception {
		// each message, and the box that names it
		Map<MidiMessage, String> messages = new LinkedHashMap<MidiMessage, String>();
		messages.put(new ShortMessage(ShortMessage.NOTE_ON, 3, 60, 100), "NoteON/OFF");
		messages.put(new ShortMessage(ShortMessage.NOTE_OFF, 3, 60, 0), "NoteON/OFF");
		messages.put(new ShortMessage(ShortMessage.CONTROL_CHANGE, 3, 7, 100), "ContorolChange");
		messages.put(new ShortMessage(ShortMessage.CHANNEL_PRESSURE, 3, 64, 0), "ChannelAfterTouch");
		messages.put(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 3, 5, 0), "ProgramChange");
		messages.put(new ShortMessage(ShortMessage.PITCH_BEND, 3, 0, 64), "PitchBend");
		// Timing clock, song position pointer and a sysex beginning F0 7F 7F 06 all belong to this
		// one box, while the other sysex messages fall under "SystemExclusive".
		messages.put(new ShortMessage(ShortMessage.TIMING_CLOCK), "MidiClock/MMC");
		messages.put(new ShortMessage(ShortMessage.SONG_POSITION_POINTER, 0, 8), "MidiClock/MMC");
		messages.put(sysex(0xF0, 0x7F, 0x7F, 0x06, 0x02, 0xF7), "MidiClock/MMC");	// MMC stop
		messages.put(sysex(0xF0, 0x43, 0x10, 0x4C, 0xF7), "SystemExclusive");
		// A message that starts with 0xF7 also counts as system exclusive.
		messages.put(sysex(0xF7, 0x43, 0xF7), "SystemExclusive");
		messages.put(new MetaMessage(0x51, new byte[] { 7, (byte) 0xA1, 0x20 }, 3), "MetaMessage");

		// null stands for nothing ticked, so every message must pass; a new filter each round
		// keeps ticks from adding up.
		for (String ticked : new String[] { null, "NoteON/OFF", "ContorolChange", "ChannelAfterTouch",
				"ProgramChange", "PitchBend", "MidiClock/MMC", "SystemExclusive", "MetaMessage" }) {
			FilterSelector filter = filterOn();
			if (ticked != null)
				edt(() -> box(filter, ticked).doClick());
			// Pass is expected unless the message's box is the ticked one; for example, with
			// "PitchBend" ticked only the 0xE3 message must fail.
			for (Map.Entry<MidiMessage, String> m : messages.entrySet())
				assertEquals(!m.getValue().equals(ticked), filter.judgePass(m.getKey()),
						ticked + " ticked, " + m.getValue() + " " + m.getKey().getStatus());
		}
	}

	@Test
	void tickedChannelFiltersOutEveryChannelMessageOnIt() throws Exception {
		FilterSelector filter = filterOn();
		edt(() -> box(filter, "CH1").doClick());
		edt(() -> box(filter, "CH16").doClick());
		for (int ch = 0; ch < 16; ch++) {
			// Channel 0 is CH1 and 15 is CH16; poly pressure is ticked under no type box here, yet
			// its channel still blocks it.
			boolean pass = ch != 0 && ch != 15;
			assertEquals(pass, filter.judgePass(new ShortMessage(ShortMessage.NOTE_ON, ch, 60, 100)), "CH" + (ch + 1));
			assertEquals(pass, filter.judgePass(new ShortMessage(ShortMessage.POLY_PRESSURE, ch, 60, 10)), "CH" + (ch + 1));
		}
		// Messages without a channel pass whatever channels are ticked.
		assertTrue(filter.judgePass(new ShortMessage(ShortMessage.TIMING_CLOCK)));
		assertTrue(filter.judgePass(sysex(0xF0, 0x43, 0x10, 0x4C, 0xF7)));
	}
}
