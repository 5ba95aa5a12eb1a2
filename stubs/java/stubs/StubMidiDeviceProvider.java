/*
 * Stand-in for MIDI hardware, which these machines lack; not part of the program. Java Sound finds
 * this device provider through META-INF/services when stubs/ is on the classpath (tests and the
 * README's runs). "Stub MIDI In" sends each line of hex bytes read from standard input, such as
 * "90 3C 64", to the receiver of each of its transmitters; it takes System.in when it opens.
 * "Stub MIDI Out" prints each message sent to its receivers, as "Stub MIDI Out: 90 3C 64".
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StubMidiDeviceProvider extends MidiDeviceProvider {

	// Static, so that every provider instance Java Sound makes hands back the same devices.
	private static final StubDevice IN = new StubDevice("Stub MIDI In", false);
	private static final StubDevice OUT = new StubDevice("Stub MIDI Out", true);

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { IN.getDeviceInfo(), OUT.getDeviceInfo() };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info == IN.getDeviceInfo())
			return IN;
		if (info == OUT.getDeviceInfo())
			return OUT;
		throw new IllegalArgumentException(info + " is not a stub device");
	}

	static class StubDevice implements MidiDevice {
		private final Info info;
		private final boolean out;
		private final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();
		private final List<Receiver> receivers = new CopyOnWriteArrayList<Receiver>();
		private volatile boolean open = false;
		private volatile InputStream stdin = null;

		StubDevice(String name, boolean out) {
			this.info = new Info(name, "net10 stubs", "stand-in for MIDI hardware", "1.0") {};
			this.out = out;
		}

		@Override
		public Info getDeviceInfo() {
			return info;
		}

		@Override
		public void open() {
			open = true;
			// One reader for each standard input stream; a test hands in its own with System.setIn.
			if (!out && stdin != System.in) {
				final InputStream in = System.in;
				stdin = in;
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						play(in);
					}
				}, name() + " reader");
				reader.setDaemon(true);
				reader.start();
			}
		}

		private String name() {
			return info.getName();
		}

		// Reads until the stream ends or another one has taken its place.
		private void play(InputStream in) {
			BufferedReader lines = new BufferedReader(new InputStreamReader(in));
			try {
				for (String line; (line = lines.readLine()) != null && in == stdin;) {
					if (!open || line.trim().isEmpty())
						continue;
					String[] hex = line.trim().split("\\s+");
					byte[] data = new byte[hex.length];
					try {
						for (int i = 0; i < hex.length; i++)
							data[i] = (byte) Integer.parseInt(hex[i], 16);
					} catch (NumberFormatException e) {
						System.err.println(name() + ": not hex bytes: " + line);
						continue;
					}
					for (Transmitter t : transmitters) {
						Receiver r = t.getReceiver();
						if (r != null)
							r.send(new Bytes(data), -1);
					}
				}
			} catch (IOException e) {
				// the stream is gone: nothing more to play
			}
		}

		@Override
		public void close() {
			open = false;
			transmitters.clear();
			receivers.clear();
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public long getMicrosecondPosition() {
			return -1;
		}

		@Override
		public int getMaxReceivers() {
			return out ? -1 : 0;
		}

		@Override
		public int getMaxTransmitters() {
			return out ? 0 : -1;
		}

		@Override
		public Receiver getReceiver() throws MidiUnavailableException {
			if (!out)
				throw new MidiUnavailableException(name() + " has no receivers");
			Receiver r = new Receiver() {
				@Override
				public void send(MidiMessage message, long timeStamp) {
					StringBuilder hex = new StringBuilder(name() + ":");
					for (byte b : message.getMessage())
						hex.append(String.format(" %02X", b & 0xFF));
					System.out.println(hex);
				}

				@Override
				public void close() {
					receivers.remove(this);
				}
			};
			receivers.add(r);
			return r;
		}

		@Override
		public List<Receiver> getReceivers() {
			return List.copyOf(receivers);
		}

		@Override
		public Transmitter getTransmitter() throws MidiUnavailableException {
			if (out)
				throw new MidiUnavailableException(name() + " has no transmitters");
			Transmitter t = new Transmitter() {
				private Receiver receiver = null;

				@Override
				public void setReceiver(Receiver receiver) {
					this.receiver = receiver;
				}

				@Override
				public Receiver getReceiver() {
					return receiver;
				}

				@Override
				public void close() {
					transmitters.remove(this);
				}
			};
			transmitters.add(t);
			return t;
		}

		@Override
		public List<Transmitter> getTransmitters() {
			return List.copyOf(transmitters);
		}
	}

	// A MIDI message made of the bytes read, whatever they are.
	static class Bytes extends MidiMessage {
		Bytes(byte[] data) {
			super(data);
		}

		@Override
		public Object clone() {
			return new Bytes(getMessage());
		}
	}
}
