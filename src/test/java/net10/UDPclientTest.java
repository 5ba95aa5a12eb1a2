/*
 * Drives the UDPclient frame, which sends to a local socket that the test owns. Data typed as
 * signed decimal bytes goes out when the send button is pressed. While the activate toggle is
 * held, what "Stub MIDI In" plays from piped standard input goes out too. Releasing the toggle
 * stops that and closes the device.
 */
package net10;

import static net10.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import javax.sound.midi.MidiDevice;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UDPclientTest {
	private final InputStream stdin = System.in;
	private PrintStream play;
	private DatagramSocket socket;
	private UDPclient frame;
	private JTextArea log;

	@BeforeEach
	void start() throws Exception {
		play = playIntoStubMidiIn();
		socket = new DatagramSocket();
		// The timeout makes a missing packet fail the test rather than hang it.
		socket.setSoTimeout(5000);
		frame = show(UDPclient::new);
		log = find(frame, JTextArea.class);
		type(fieldBeside(frame, "Address"), "localhost");
		type(fieldBeside(frame, "PortNumber"), Integer.toString(socket.getLocalPort()));
	}

	@AfterEach
	void stop() throws Exception {
		edt(() -> frame.dispose());
		socket.close();
		play.close();
		System.setIn(stdin);
	}

	private void send(String data) throws Exception {
		type(fieldBeside(frame, "Data"), data);
		edt(() -> find(frame, JButton.class, b -> "送信".equals(b.getText())).doClick());
	}

	@Test
	void sendsTypedBytesWithTheirCount() throws Exception {
		// Bytes are signed decimals: -112 is 0x90, 60 is 0x3C and 100 is 0x64, and they are sent
		// after the count 03.
		send("-112 60 100");
		assertEquals("03 90 3C 64", receive(socket));
		assertEquals("正常に送信されました", log.getText());
	}

	@Test
	void badDataOrPortSendsNothing() throws Exception {
		// 144 is beyond a signed byte's 127, so the data is rejected, and so is empty data.
		send("144 60 100");
		assertEquals("データ配列が不正です", log.getText());
		send("");
		assertEquals("データ配列が不正です", log.getText());
		type(fieldBeside(frame, "PortNumber"), "port");
		send("-112 60 100");
		assertEquals("ポート番号が不正です", log.getText());

		type(fieldBeside(frame, "PortNumber"), Integer.toString(socket.getLocalPort()));
		send("-128 60 0");
		assertEquals("03 80 3C 00", receive(socket));	// the first packet: nothing came before
	}

	@Test
	void activateSendsWhatTheDevicePlaysUntilReleased() throws Exception {
		JToggleButton activate = find(frame, JToggleButton.class);
		pick(find(frame, JComboBox.class), "Stub MIDI In");
		edt(() -> activate.doClick());
		assertEquals("接続しました", log.getText());

		play.println("90 3C 64");
		assertEquals("03 90 3C 64", receive(socket));
		waitFor(() -> log.getText().trim().equals("90 3C 64"));
		assertEquals("90 3C 64", log.getText().trim());

		// Once the toggle is released, nothing may arrive within 500 milliseconds, and the device
		// must be closed.
		edt(() -> activate.doClick());
		play.println("80 3C 00");
		socket.setSoTimeout(500);
		assertThrows(SocketTimeoutException.class, () -> receive(socket));
		MidiDevice device = selectedDevice(frame);
		assertFalse(device.isOpen());

		edt(() -> activate.doClick());	// opens the device again
		play.println("80 3C 00");
		socket.setSoTimeout(5000);
		assertEquals("03 80 3C 00", receive(socket));
		edt(() -> activate.doClick());

		// An invalid port keeps the toggle from staying down.
		type(fieldBeside(frame, "PortNumber"), "port");
		edt(() -> activate.doClick());
		assertEquals("不正なポート番号です", log.getText());
		assertFalse(activate.isSelected());
	}
}
