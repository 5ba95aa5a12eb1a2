/*
 * Drives the UDPserver frame: it types a port, presses STANDBY, and sends UDP packets to that
 * port. "Stub MIDI Out" prints what the frame plays to captured standard output. Because packets
 * are resent until the log shows the expected text, played lines may repeat. After each test the
 * toggle is released and a window closing event is sent.
 */
package net10;

import static net10.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.midi.MidiDevice;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UDPserverTest {
	private final PrintStream stdout = System.out;
	private ByteArrayOutputStream out;
	private UDPserver frame;
	private JTextArea log;
	private JToggleButton standby;

	@BeforeEach
	void start() throws Exception {
		// Output is captured before the frame is built, so every line the device prints lands in
		// out.
		out = captureOut();
		frame = show(UDPserver::new);
		log = find(frame, JTextArea.class);
		standby = find(frame, JToggleButton.class, b -> b.getText().equals("STANDBY"));
	}

	@AfterEach
	void stop() throws Exception {
		edt(() -> {
			if (standby.isSelected())
				standby.doClick();
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));	// releases the devices
			frame.dispose();
		});
		System.setOut(stdout);
	}

	/**
	 * Keeps only the device's lines and drops anything else printed to standard output.
	 */
	private List<String> played() {
		return Arrays.stream(out.toString().split("\n")).filter(l -> l.startsWith("Stub MIDI Out"))
				.collect(Collectors.toList());
	}

	/**
	 * freePort binds and then closes an ephemeral socket, which leaves that port for the frame to
	 * take.
	 */
	private int listen() throws Exception {
		int port = freePort();
		type(fieldBeside(frame, "Port Number"), Integer.toString(port));
		edt(() -> standby.doClick());
		return port;
	}

	// The server binds its port on its own thread, so packets go again until the log shows text.
	private void sendUntilLogged(int port, String text, int[]... packets) throws Exception {
		// Runs up to 50 rounds of 100 milliseconds, about 5 seconds in all.
		for (int i = 0; i < 50 && !log.getText().contains(text); i++) {
			for (int[] packet : packets)
				send(port, packet);
			Thread.sleep(100);
		}
		assertTrue(log.getText().contains(text), log.getText());
	}

	@Test
	void playsWhatArrivesAndShowsItInTheMonitor() throws Exception {
		pick(find(frame, JComboBox.class), "Stub MIDI Out");
		edt(() -> find(frame, JCheckBox.class, c -> c.getText().equals("MIDI Monitor")).doClick());
		int port = listen();
		assertTrue(standby.isSelected());

		// The log shows the channel counted from 1 and the data bytes in decimal, so 0x90 0x3C
		// 0x64 reads "CH1: NOTE_ON 60 100".
		sendUntilLogged(port, "CH1: NOTE_ON 60 100", new int[] { 0x00, 0x90, 0x3C, 0x64 },	// count 0: ignored
				new int[] { 0x03, 0x90, 0x3C, 0x64 });
		sendUntilLogged(port, "CH1: ContorolChange 7 100", new int[] { 0x03, 0x80, 0x3C },	// short: ignored
				new int[] { 0x03, 0xB0, 0x07, 0x64 });
		assertFalse(played().isEmpty());
		// Resends may play a message more than once, but every played line must be one of the two
		// accepted messages.
		assertTrue(played().stream().allMatch(l -> l.equals("Stub MIDI Out: 90 3C 64") || l.equals("Stub MIDI Out: B0 07 64")),
				played().toString());
		MidiDevice device = selectedDevice(frame);
		assertEquals(1, device.getReceivers().size());	// one receiver for every message
	}

	@Test
	void withoutDeviceOrPortNothingIsPlayed() throws Exception {
		type(fieldBeside(frame, "Port Number"), "port");
		edt(() -> standby.doClick());
		assertFalse(standby.isSelected());

		// This socket already holds the port, and the toggle is expected to come up again after
		// the frame tries to use it.
		try (DatagramSocket taken = new DatagramSocket()) {
			type(fieldBeside(frame, "Port Number"), Integer.toString(taken.getLocalPort()));
			edt(() -> standby.doClick());
			waitFor(() -> !standby.isSelected());
			assertFalse(standby.isSelected());
		}

		int port = listen();	// "no connection" is picked
		sendUntilLogged(port, "Could not open the MidiPort", new int[] { 0x03, 0x90, 0x3C, 0x64 });
		assertEquals(List.of(), played());
	}

	private void pressAllNotesOff() throws Exception {
		// An AWT Button has no doClick, so its listeners are called directly on the event thread.
		Button button = find(frame, Button.class);
		edt(() -> {
			for (ActionListener l : button.getActionListeners())
				l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
		});
	}

	@Test
	void allNotesOffSendsControlChange123OnEachChannel() throws Exception {
		pressAllNotesOff();
		assertTrue(log.getText().contains("MIDIデバイスが接続されていません"), log.getText());

		pick(find(frame, JComboBox.class), "Stub MIDI Out");
		pressAllNotesOff();
		List<String> expected = new ArrayList<String>();
		// 0x7B is controller 123 with value 0, sent once on each of the 16 channels, B0 through
		// BF.
		for (int ch = 0; ch < 16; ch++)
			expected.add(String.format("Stub MIDI Out: B%X 7B 00", ch));
		assertEquals(expected, played());
		assertTrue(log.getText().contains("ALL NOTES OFF"), log.getText());
	}

	@Test
	void closingTheWindowReleasesTheDevice() throws Exception {
		pick(find(frame, JComboBox.class), "Stub MIDI Out");
		MidiDevice device = selectedDevice(frame);
		// Picking the device in the box opens it.
		assertTrue(device.isOpen());
		edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertFalse(device.isOpen());
	}
}
