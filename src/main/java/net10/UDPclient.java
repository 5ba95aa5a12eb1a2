/*
 * Shows a Swing window that sends hand-typed byte lists as UDP datagrams and can connect a chosen
 * MIDI input device to a MIDI_UDP_receiber. Building the content pane creates every widget,
 * including the text area that initialize hands to the receiver and that all handlers use for
 * status messages. The send button parses the address, port and data itself and sends one packet
 * through a short-lived socket. The activate toggle drives the inner combo box, which opens the
 * selected device, calls setAddress on the receiver with the address and port fields, and hooks
 * the device's transmitter to it. Closing the window closes the selected device again.
 */
package net10;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Transmitter;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The frame is its own WindowListener; only windowClosed and windowClosing act.
 */
public class UDPclient extends JFrame implements WindowListener{
	private Transmitter tr = null;
	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JTextField adFld = null;
	private JTextField portFld = null;
	private JLabel jLabel2 = null;
	private JTextField dataField = null;
	private JButton sendButton = null;
	/**
	 * Status output shared by the send handler, the device box and the receiver, which is given it
	 * in initialize.
	 */
	private JTextArea jTextArea = null;
	/**
	 * This method initializes adFld
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getAdFld() {
		// Lazy getters like this one create the component once; getJContentPane calls all of them,
		// after which the handlers read the fields directly.
		if (adFld == null) {
			adFld = new JTextField();
		}
		return adFld;
	}

	/**
	 * This method initializes portFld
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getPortFld() {
		if (portFld == null) {
			portFld = new JTextField();
		}
		return portFld;
	}

	/**
	 * This method initializes dataField
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getDataField() {
		if (dataField == null) {
			dataField = new JTextField();
		}
		return dataField;
	}

	/**
	 * This method initializes sendButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getSendButton() {
		if (sendButton == null) {
			sendButton = new JButton();
			sendButton.setText("送信");
			sendButton
					.addActionListener(new java.awt.event.ActionListener() { // Anonymous
						// inner-class
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							String adress = adFld.getText().trim();
							int portNumber;
							try {
								// The trimmed text must be a decimal int; the 0-65535 range is
								// only checked later by InetSocketAddress.
								portNumber = Integer.parseInt(portFld.getText()
										.trim());
							} catch (NumberFormatException e1) {
								jTextArea.setText("ポート番号が不正です");
								return;
							}

							// Tokens are split on single spaces, so "1  2" gives an empty middle
							// token and empty text gives one empty token, and both are rejected
							// below.
							String[] data_s = dataField.getText().split(" ");
							// The packet is one count byte followed by the values, so "1 -2 127"
							// becomes {3, 1, -2, 127}.
							byte[] byteArray = new byte[data_s.length + 1];
							byteArray[0] = (byte) data_s.length;
							int byteIndex = 1;
							for (String s : data_s) {
								try {
									// Each token must fit a signed byte, -128 to 127; "200" or
									// "0x10" fails and aborts before anything is sent.
									byteArray[byteIndex] = Byte.valueOf(s
											.trim());
									byteIndex++;
								} catch (NumberFormatException e1) {
									jTextArea.setText("データ配列が不正です");
									return;
								}
							}

							// A fresh socket on an ephemeral local port for each click;
							// try-with-resources closes it after the send or on error.
							try (DatagramSocket socket = new DatagramSocket()) {
								InetSocketAddress insads = new InetSocketAddress(
										adress, portNumber);
								DatagramPacket dgpkt = new DatagramPacket(
										byteArray, 0, byteArray.length, insads);
								socket.send(dgpkt);
							} catch (SocketException e1) {
								// SocketException has to be caught before IOException, its
								// superclass, or this branch would be unreachable.
								jTextArea.setText("そんなアドレスは無い");
								return;
							} catch (IOException e2) {
								jTextArea.setText("IOエラー");
								return;
							} catch (IllegalArgumentException e3) {
								// a port outside 0-65535
								jTextArea.setText("ポート番号が不正です");
								return;
							}

							// Reached only when every step succeeded, since each failure path
							// above returns after writing its own message.
							jTextArea.setText("正常に送信されました");
						}
					});

		}
		return sendButton;
	}

	/**
	 * This method initializes jTextArea
	 *
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextArea() {
		if (jTextArea == null) {
			jTextArea = new JTextArea();
			jTextArea.setBackground(Color.BLACK);
			jTextArea.setForeground(Color.WHITE);
			jTextArea.setCaretColor(Color.WHITE);
		}
		return jTextArea;
	}

	private JComboBox deviceBox = null;

	/**
	 * This method initializes deviceBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getDeviceBox() {
		if (deviceBox == null) {
			deviceBox = new MidiInDeviceComboBox();
			deviceBox.setPreferredSize(new Dimension(29, 19));
		}
		return deviceBox;
	}

	private JLabel jLabel3 = null;
	private JToggleButton activateBtn = null;

	/**
	 * This method initializes activateBtn
	 *
	 * @return javax.swing.JToggleButton
	 */
	private JToggleButton getActivateBtn() {
		if (activateBtn == null) {
			activateBtn = new JToggleButton();
			activateBtn.setText("Activate");
			// The toggle state is passed straight through; setActivate may set the toggle back to
			// unselected when connecting fails.
			activateBtn
					.addActionListener(new java.awt.event.ActionListener() { // Anonymous
						// inner-class
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							((MidiInDeviceComboBox) deviceBox)
									.setActivate(activateBtn.isSelected());
						}
					});
		}
		return activateBtn;
	}

	/**
	 * Created in initialize and stays null if its constructor throws SocketException; the device
	 * box calls setAddress on it and switches its isActive flag.
	 */
	private MIDI_UDP_receiber receiver;

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				UDPclient thisClass = new UDPclient();
				thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				thisClass.setVisible(true);
			}
		});
	}

	/**
	 * This is the default constructor
	 */
	public UDPclient() {
		super();
		initialize();
		// The frame listens to its own window events so it can close the MIDI device on exit.
		addWindowListener(this);
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		this.setSize(321, 242);
		// This must come before the receiver is built, because getJContentPane is what creates
		// jTextArea; otherwise null would be passed below.
		this.setContentPane(getJContentPane());
		this.setTitle("MIDIonLAN client");
		try {
			// The receiver starts with localhost:55555, and setActivate later calls setAddress
			// with the field values.
			receiver = new MIDI_UDP_receiber("localhost", 55555, jTextArea);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Column 0 holds right-aligned labels and column 1 the inputs: row 0 the MIDI-IN box, 1
		// address, 2 port, 3 data, 5 text area, 6 send button, 7 activate toggle. Only the text
		// area has weighty, so it takes the extra height when the window grows; row 4 has no
		// component and takes no space.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 1;
			gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints11.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints11.gridy = 7;
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.anchor = GridBagConstraints.EAST;
			gridBagConstraints10.gridy = 0;
			jLabel3 = new JLabel();
			jLabel3.setText("MIDI-IN");
			jLabel3.setHorizontalTextPosition(SwingConstants.RIGHT);
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.fill = GridBagConstraints.BOTH;
			gridBagConstraints14.gridy = 0;
			gridBagConstraints14.weightx = 1.0;
			gridBagConstraints14.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints14.gridx = 1;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.fill = GridBagConstraints.BOTH;
			gridBagConstraints9.gridy = 5;
			gridBagConstraints9.weightx = 1.0;
			gridBagConstraints9.weighty = 1.0;
			gridBagConstraints9.insets = new Insets(4, 2, 2, 2);
			gridBagConstraints9.gridx = 1;
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 1;
			gridBagConstraints8.fill = GridBagConstraints.BOTH;
			gridBagConstraints8.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints8.gridy = 6;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			gridBagConstraints7.gridy = 3;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints7.gridx = 1;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.anchor = GridBagConstraints.EAST;
			gridBagConstraints6.gridy = 3;
			jLabel2 = new JLabel();
			jLabel2.setText("Data");
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints5.gridy = 2;
			gridBagConstraints5.weightx = 1.0;
			gridBagConstraints5.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints5.gridx = 1;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.gridy = 1;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.weighty = 0.0;
			gridBagConstraints4.insets = new Insets(2, 2, 2, 2);
			gridBagConstraints4.gridx = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.gridy = 2;
			jLabel1 = new JLabel();
			jLabel1.setText("PortNumber");
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.anchor = GridBagConstraints.EAST;
			gridBagConstraints2.gridy = 1;
			jLabel = new JLabel();
			jLabel.setText("Address");
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setSize(new Dimension(272, 144));
			jContentPane.add(jLabel, gridBagConstraints2);
			jContentPane.add(jLabel1, gridBagConstraints3);
			jContentPane.add(getAdFld(), gridBagConstraints4);
			jContentPane.add(getPortFld(), gridBagConstraints5);
			jContentPane.add(jLabel2, gridBagConstraints6);
			jContentPane.add(getDataField(), gridBagConstraints7);
			jContentPane.add(getSendButton(), gridBagConstraints8);
			jContentPane.add(getJTextArea(), gridBagConstraints9);
			jContentPane.add(getDeviceBox(), gridBagConstraints14);
			jContentPane.add(jLabel3, gridBagConstraints10);
			jContentPane.add(getActivateBtn(), gridBagConstraints11);
		}
		return jContentPane;
	}

	/**
	 * Combo box whose index 0 is a placeholder string and whose other items are MidiDevice.Info
	 * entries; the device it opens is kept in midiDev.
	 */
	class MidiInDeviceComboBox extends JComboBox {

		private static final long serialVersionUID = 8257418402040817000L;
		/**
		 * Device most recently opened by setActivate, or null before the first activation.
		 */
		MidiDevice midiDev = null;

		public MidiInDeviceComboBox() {
			super();

			// Index 0 placeholder; setActivate treats any selection that is not an Info as no
			// device and resets to this entry after failures.
			addItem("NOT CONNECT");

			devInfos = MidiSystem.getMidiDeviceInfo();
			// 送信機を持つデバイスに絞り込む
			for (MidiDevice.Info i : devInfos) {
				try {
					// getMaxTransmitters returns -1 for unlimited, so devices with unlimited or
					// positive counts are listed; devices that cannot be obtained are skipped.
					if (MidiSystem.getMidiDevice(i).getMaxTransmitters() != 0) {
						addItem(i);
					}
				} catch (MidiUnavailableException e) {
					// nothing to do.
				}
			}

			// 先頭を選択
			this.setSelectedIndex(0);
		}

		private MidiDevice.Info[] devInfos;

		/**
		 * When active is true, this reconnects to the selected device. When false, it stops the
		 * sending, closes the device and unlocks the selection.
		 */
		public void setActivate(boolean active) {
			if (active) {
				// Locks the selection while active; it is unlocked on deactivation or when
				// connecting fails.
				this.setEnabled(false);

				// 既存のMIDIデバイスからの切断
				if (midiDev != null && midiDev.isOpen()) {
					try {
						midiDev.getTransmitter().close();
					} catch (MidiUnavailableException e) {
						e.printStackTrace();
					}
					midiDev.close();
				}
				// 選択したMIDIデバイスとの接続
				if (this.getSelectedItem() instanceof MidiDevice.Info) {
					try {
						midiDev = MidiSystem
								.getMidiDevice((MidiDevice.Info) this
										.getSelectedItem());
						midiDev.open();

						// A non-numeric port throws NumberFormatException, which is an
						// IllegalArgumentException, so it lands in the third catch.
						receiver.setAddress(adFld.getText().trim(),
								Integer.parseInt(portFld.getText().trim()));
						// The transmitter is connected last, after the receiver has its target
						// address.
						midiDev.getTransmitter().setReceiver(receiver);
					} catch (MidiUnavailableException e1) {
						if (midiDev != null)
							midiDev.close();
						this.setSelectedIndex(0);
						jTextArea.setText("MIDIエラー");
					} catch (SocketException e3) {
						if (midiDev != null)
							midiDev.close();
						this.setSelectedIndex(0);
						jTextArea.setText("ソケットエラー");
					} catch (IllegalArgumentException e4) {
						if (midiDev != null)
							midiDev.close();
						this.setSelectedIndex(0);
						jTextArea.setText("不正なポート番号です");
					} finally {
						// Each catch closed the device, so this undoes the activation: it
						// unselects the toggle, unlocks the box and returns, skipping the success
						// lines below.
						if (midiDev == null || !midiDev.isOpen()) {
							if (midiDev != null)
								midiDev.close();
							activateBtn.setSelected(false);
							this.setEnabled(true);
							return;
						}
					}
					// Set only once the device is open and its transmitter is connected.
					receiver.isActive = true;
					jTextArea.setText("接続しました");
				} else {
					if (midiDev != null)
						midiDev.close();
					this.setSelectedIndex(0);
				}
			} else {
				// Deactivating stops the sending, closes the device, re-enables selection and
				// reports the stop. Activate opens the device again.
				receiver.isActive = false;
				if (midiDev != null)
					midiDev.close();
				this.setEnabled(true);
				jTextArea.setText("停止");
			}
		}
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
		if (tr != null)
			tr.close();
		// Looks up the selected device by its Info and closes it; the placeholder string has no
		// device to close.
		if (deviceBox.getSelectedItem() instanceof MidiDevice.Info) {
			try {
				MidiSystem
						.getMidiDevice(
								(MidiDevice.Info) deviceBox.getSelectedItem())
						.close();
			} catch (MidiUnavailableException e1) {
				e1.printStackTrace();
			}
		}

	}

	@Override
	public void windowClosing(WindowEvent e) {
		// EXIT_ON_CLOSE ends the program before windowClosed, so the devices are released here.
		windowClosed(e);
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

}
