/*
 * Drives the UDPTransmitter frame through its widgets: it picks "Stub MIDI In", sets the address
 * and port, and presses the standby toggle. It then plays lines through piped standard input and
 * checks both the packet its own socket receives and the read-only monitor field.
 */
package net10;

import static net10.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UDPTransmitterTest {
	private final InputStream stdin = System.in;
	private PrintStream play;
	private UDPTransmitter frame;
	private JToggleButton standby;
	private JTextField monitor;

	@BeforeEach
	void start() throws Exception {
		// Standard input is replaced before the frame is shown, so the device reads from this pipe
		// whenever it opens.
		play = playIntoStubMidiIn();
		frame = show(UDPTransmitter::new);
		standby = find(frame, JToggleButton.class);
		monitor = find(frame, JTextField.class, f -> !f.isEditable());
	}

	@AfterEach
	void stop() throws Exception {
		edt(() -> frame.dispose());
		play.close();
		System.setIn(stdin);
	}

	@Test
	void sendsWhatTheDevicePlaysToTheAddressAndPort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(5000);
			pick(find(frame, JComboBox.class), "Stub MIDI In");
			type(fieldBeside(frame, "Address"), "localhost");
			type(fieldBeside(frame, "Port Number"), Integer.toString(socket.getLocalPort()));
			edt(() -> standby.doClick());
			assertEquals("起動", monitor.getText());

			play.println("90 3C 64");
			// The packet is the count of MIDI bytes followed by the bytes, so three bytes give "03
			// 90 3C 64".
			assertEquals("03 90 3C 64", receive(socket));
			// The monitor is updated off the event thread, and waitFor polls for up to about 5
			// seconds.
			waitFor(() -> monitor.getText().trim().equals("90 3C 64"));
			assertEquals("90 3C 64", monitor.getText().trim());
		}
	}

	@Test
	void portThatIsNotANumberLeavesStandbyReleased() throws Exception {
		type(fieldBeside(frame, "Port Number"), "port");
		edt(() -> standby.doClick());
		assertFalse(standby.isSelected());
		assertEquals("不正なアドレス/ポート番号", monitor.getText());
	}
}
