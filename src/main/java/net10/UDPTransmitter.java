/*
 * Builds a small Swing window where the user picks a MIDI input device, enters a host and port,
 * and toggles forwarding on or off. Choosing a device in the combo box opens it and attaches its
 * transmitter to one shared MIDI_UDP_receiber, which also writes to the status field. Pressing the
 * toggle first passes the typed address and port to that receiver, then sets its isActive flag and
 * locks the fields. Closing the window closes every listed device.
 */
package net10;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiDevice.Info;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;

public class UDPTransmitter extends JFrame implements WindowListener {

	private static final long serialVersionUID = 2L;
	private JPanel jContentPane = null;
	private JLabel addressLabel = null;
	private JLabel portLabel = null;
	private JTextField adFld = null;
	private JTextField prtFld = null;
	private MidiInDeviceComboBox deviceBox = null;
	private JToggleButton jToggleButton = null;
	private JTextField monitorFld = null;

	/**
	 * initialize() must run first because it creates adFld and prtFld through the content pane. If
	 * the local host name can't be resolved, the address field is left empty; the port always
	 * defaults to 55555.
	 */
	public UDPTransmitter() {
		initialize();
		try {
			adFld.setText(InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {}
		prtFld.setText("55555");
		addWindowListener(this);
	}

	/**
	 * The device combo box calls this getter before the panel adds the field, so the lazy check
	 * makes both use one instance. It starts in the gray stop state.
	 */
	private JTextField getMonitorFld() {
		if (monitorFld == null) {
			monitorFld = new JTextField();
			monitorFld.setPreferredSize(new Dimension(6, 28));
			monitorFld.setForeground(Color.white);
			monitorFld.setEditable(false);
			monitorFld.setHorizontalAlignment(SwingConstants.CENTER);
			monitorFld.setBackground(new Color(127, 127, 127));
			monitorFld.setText("停止");
			monitorFld.setFocusable(false);
			monitorFld.setBorder(BorderFactory.createLineBorder(Color.BLACK,
					1));
		}
		return monitorFld;
	}

	/**
	 * Tries every installed look-and-feel and switches to the Windows one only when a
	 * look-and-feel with that exact name is listed; otherwise the default stays and any failure is
	 * ignored.
	 */
	public static void main(String[] args) {
		LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
		for (LookAndFeelInfo lafi : info) {
			try {
				if (lafi.getName().equals("Windows")) {
					UIManager
							.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				}
			} catch (ClassNotFoundException e) {
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (UnsupportedLookAndFeelException e) {
			}
		}
		UDPTransmitter transmitter = new UDPTransmitter();
		transmitter.setVisible(true);
	}

	private void initialize() {
		this.setSize(295, 158);
		this.setContentPane(getJContentPane());
		this.setTitle("MIDI-LAN client");
		// EXIT_ON_CLOSE ends the program once the window closes, which is why windowClosing also
		// releases devices.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {

			// Grid rows: 0 address, 1 port, 2 device box, 3 status field, 4 toggle button. Rows 2
			// to 4 span both columns, and column 1 stretches horizontally.
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.fill = GridBagConstraints.BOTH;
			gridBagConstraints9.gridy = 3;
			gridBagConstraints9.weightx = 1.0D;
			gridBagConstraints9.gridwidth = 2;
			gridBagConstraints9.insets = new Insets(2, 4, 2, 4);
			gridBagConstraints9.gridx = 0;

			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 0;
			gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints8.gridwidth = 2;
			gridBagConstraints8.insets = new Insets(2, 4, 3, 4);
			gridBagConstraints8.gridy = 4;

			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			gridBagConstraints7.gridy = 2;
			gridBagConstraints7.weightx = 1.0D;
			gridBagConstraints7.gridwidth = 2;
			gridBagConstraints7.insets = new Insets(1, 4, 0, 4);
			gridBagConstraints7.gridx = 0;

			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.fill = GridBagConstraints.BOTH;
			gridBagConstraints6.gridy = 1;
			gridBagConstraints6.weightx = 1.0D;
			gridBagConstraints6.insets = new Insets(0, 0, 0, 4);
			gridBagConstraints6.gridx = 1;

			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridy = 0;
			gridBagConstraints5.weightx = 1.0D;
			gridBagConstraints5.insets = new Insets(4, 0, 0, 4);
			gridBagConstraints5.gridx = 1;

			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.insets = new Insets(0, 4, 0, 4);
			gridBagConstraints4.anchor = GridBagConstraints.EAST;
			gridBagConstraints4.gridy = 1;

			portLabel = new JLabel();
			portLabel.setText("Port Number");

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.insets = new Insets(0, 4, 0, 4);
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.gridy = 0;

			addressLabel = new JLabel();
			addressLabel.setText("Address");

			jContentPane = new JPanel();

			jContentPane.setLayout(new GridBagLayout());

			jContentPane.setPreferredSize(new Dimension(200, 200));
			jContentPane.add(addressLabel, gridBagConstraints3);
			jContentPane.add(portLabel, gridBagConstraints4);
			jContentPane.add(getAdFld(), gridBagConstraints5);
			jContentPane.add(getPrtFld(), gridBagConstraints6);
			jContentPane.add(getDeviceBox(), gridBagConstraints7);
			jContentPane.add(getJToggleButton(), gridBagConstraints8);
			jContentPane.add(getMonitorFld(), gridBagConstraints9);
		}
		return jContentPane;
	}

	private JTextField getAdFld() {
		if (adFld == null) {
			adFld = new JTextField();
		}
		return adFld;
	}

	private JTextField getPrtFld() {
		if (prtFld == null) {
			prtFld = new JTextField();
		}
		return prtFld;
	}

	private MidiInDeviceComboBox getDeviceBox() {
		if (deviceBox == null) {
			deviceBox = new MidiInDeviceComboBox();
		}
		return deviceBox;
	}

	/**
	 * The listener keeps the button state, the field editability and the receiver's isActive flag
	 * in step.
	 */
	private JToggleButton getJToggleButton() {
		if (jToggleButton == null) {
			jToggleButton = new JToggleButton();
			jToggleButton.setFocusable(false);
			jToggleButton.setPreferredSize(new Dimension(33, 26));
			jToggleButton.setText("STANDBY");
			jToggleButton.addActionListener(new ActionListener() {
				// Fields are read-only while active, so the text shown always matches what was
				// last passed to the receiver.
				private void activate(boolean active) {
					if (active) {
						deviceBox.setActive(true);
						adFld.setEditable(false);
						prtFld.setEditable(false);
					} else {
						deviceBox.setActive(false);
						adFld.setEditable(true);
						prtFld.setEditable(true);
					}
				}

				// On any failure the selection is undone so the button never stays pressed while
				// inactive. A non-numeric port such as "abc" makes parseInt throw
				// NumberFormatException, a subclass of IllegalArgumentException, so it lands in
				// the first catch.
				public void actionPerformed(ActionEvent e) {
					if (jToggleButton.isSelected()) {
						try {
							deviceBox.setAddressAndPort();
							monitorFld.setText("起動");
							activate(true);
						} catch (IllegalArgumentException ex) {
							jToggleButton.setSelected(false);
							monitorFld.setText("不正なアドレス/ポート番号");
							activate(false);
						} catch (SocketException ex) {
							jToggleButton.setSelected(false);
							monitorFld.setText("SocketException");
							activate(false);
							ex.printStackTrace();
						} catch (MidiUnavailableException ex) {
							jToggleButton.setSelected(false);
							monitorFld.setText("MidiUnavailableException");
							activate(false);
							ex.printStackTrace();
						}
					} else {
						monitorFld.setText("停止");
						activate(false);
					}
				}
			});
		}
		return jToggleButton;
	}

	/**
	 * Index 0 always holds the String placeholder, and the real entries are MidiDevice.Info
	 * objects. Code elsewhere tells them apart with instanceof Info.
	 */
	class MidiInDeviceComboBox extends JComboBox implements ActionListener {

		private static final long serialVersionUID = 825741081710L;
		/**
		 * Holds the device opened for the current selection, or null when the placeholder is
		 * selected or opening failed.
		 */
		MidiDevice midiDev = null;
		private Info[] devInfos;
		private MIDI_UDP_receiber receiver;

		public MidiInDeviceComboBox() {
			// The receiver is built here, before any device is selected, so every device chosen
			// later feeds this same object.
			receiver = new MIDI_UDP_receiber(UDPTransmitter.this
					.getMonitorFld());
			addItem("no connection");
			devInfos = MidiSystem.getMidiDeviceInfo();
			for (int i = 0; i < devInfos.length; i++) {
				try {
					// getMaxTransmitters() returns -1 for unlimited and 0 for none, so only
					// devices that can send MIDI are kept. The two built-in Java Sound devices are
					// then excluded by name. A device that can't be queried is skipped.
					if (MidiSystem.getMidiDevice(devInfos[i])
							.getMaxTransmitters() != 0
							&& !devInfos[i].getName().equals(
									"Real Time Sequencer")
							&& !devInfos[i].getName().equals(
									"Java Sound Synthesizer")) {
						addItem(devInfos[i]);
					}
				} catch (MidiUnavailableException e) {
				}
			}
			// The listener is attached only after the list is filled and index 0 is selected, so
			// building the list triggers no device switching.
			setSelectedIndex(0);
			addActionListener(new CustomAction());
		}

		/**
		 * Both inputs are trimmed. An empty port string throws NumberFormatException before the
		 * receiver is touched.
		 */
		public void setAddressAndPort() throws NumberFormatException,
				SocketException, MidiUnavailableException {
			receiver.setAddress(adFld.getText().trim(), Integer
					.parseInt(prtFld.getText().trim()));
		}

		public void setActive(boolean active) {
			receiver.isActive = active;
		}

		/**
		 * Each selection change first releases the previous device, so at most one device stays
		 * open through this box.
		 */
		class CustomAction implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				if (midiDev != null) {
					try {
						midiDev.getTransmitter().close();
					} catch (MidiUnavailableException e1) {
						e1.printStackTrace();
					}
					midiDev.close();
				}
				midiDev = null;
				// Selecting the placeholder leaves midiDev null and shows the "not connected"
				// message.
				if (!(deviceBox.getSelectedItem() instanceof Info)) {
					monitorFld.setText("MIDIデバイスが接続されていません");
					return;
				}
				try {
					midiDev = MidiSystem.getMidiDevice(((Info) deviceBox
							.getSelectedItem()));
					// A device already open elsewhere is reused rather than opened again.
					if (!midiDev.isOpen()) {
						midiDev.open();
					}
					// The receiver is attached only when the transmitter isn't already feeding it.
					if (midiDev.getTransmitter().getReceiver() != receiver) {
						midiDev.getTransmitter().setReceiver(receiver);
					}
					monitorFld.setText("connected : "
							+ deviceBox.getSelectedItem().toString());
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				} catch (MidiUnavailableException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Closes every listed device, including ones this box never opened, and skips the String
	 * placeholder. Devices that can't be obtained are ignored.
	 */
	private void closePort() {
		int n = deviceBox.getItemCount();
		for (int i = 0; i < n; i++) {
			Object device = deviceBox.getItemAt(i);
			if (device instanceof Info) {
				try {
					MidiSystem.getMidiDevice(((Info) device)).close();
				} catch (MidiUnavailableException e1) {
				}
			}
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	/**
	 * Also called from windowClosing, so when the frame is disposed without exiting, the devices
	 * are closed twice.
	 */
	public void windowClosed(WindowEvent e) {
		closePort();
	}

	public void windowClosing(WindowEvent e) {
		// EXIT_ON_CLOSE ends the program before windowClosed, so the devices are released here.
		closePort();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
}
