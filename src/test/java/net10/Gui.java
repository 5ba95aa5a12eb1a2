package net10;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Works a frame as a person would: finds its components, types, picks and presses on the event
 * thread, and waits for what the program does in the background.
 */
final class Gui {

	private Gui() {
	}

	static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	static void edt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/** Builds and shows the frame on the event thread, as its main does. */
	static <T extends JFrame> T show(Supplier<T> frame) throws Exception {
		return edt(() -> {
			T f = frame.get();
			f.setVisible(true);
			return f;
		});
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> which) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && which.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, which);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static <T extends Component> T find(Container root, Class<T> type) {
		return find(root, type, c -> true);
	}

	/** The text field in the row of the label that reads text. */
	static JTextComponent fieldBeside(Container root, String text) {
		JLabel label = find(root, JLabel.class, l -> text.equals(l.getText()));
		Container row = label.getParent();
		GridBagLayout grid = (GridBagLayout) row.getLayout();
		int y = grid.getConstraints(label).gridy;
		return find(row, JTextComponent.class, f -> grid.getConstraints(f).gridy == y);
	}

	static void type(JTextComponent field, String text) throws Exception {
		edt(() -> field.setText(text));
	}

	static void pick(JComboBox<?> box, String name) throws Exception {
		edt(() -> {
			for (int i = 0; i < box.getItemCount(); i++)
				if (box.getItemAt(i).toString().equals(name))
					box.setSelectedIndex(i);
		});
	}

	/** The MIDI device picked in the frame's device box. */
	static MidiDevice selectedDevice(Container root) throws Exception {
		return MidiSystem.getMidiDevice((MidiDevice.Info) find(root, JComboBox.class).getSelectedItem());
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	static int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}

	static void send(int port, int... bytes) throws Exception {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	/** The hex bytes of the next packet, such as "03 90 3C 64". */
	static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.receive(packet);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < packet.getLength(); i++)
			hex.append(String.format(i == 0 ? "%02X" : " %02X", packet.getData()[i] & 0xFF));
		return hex.toString();
	}

	/** Hands "Stub MIDI In" a new standard input: it plays each line printed to what this returns. */
	static PrintStream playIntoStubMidiIn() throws Exception {
		PipedOutputStream play = new PipedOutputStream();
		System.setIn(new PipedInputStream(play));
		return new PrintStream(play, true);
	}

	/** Takes standard output, where "Stub MIDI Out" prints what it receives, until restored. */
	static ByteArrayOutputStream captureOut() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		return out;
	}
}
