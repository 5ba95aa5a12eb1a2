/*
 * Receives MIDI bytes over UDP and plays them on a MIDI output device picked in a combo box. The
 * toggle button calls setPower, which reads the port from its text field and starts an
 * InnerThread. That thread binds a DatagramSocket, unpacks each datagram as a count byte followed
 * by MIDI bytes, and sends them through the receiver of dev. The combo box listener opens and
 * closes dev and clears the cached receiver, so both fields are shared by the event thread and the
 * receive thread. Stopping closes the socket to wake the blocked receive, and the text area keeps
 * a short log.
 */
package net10;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class UDPserver extends JFrame implements WindowListener {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	/**
	 * Its selected state is also the run flag polled by the receive loop.
	 */
	private JToggleButton serverTglBtn = null;
	private JTextField portNoTxtFld = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JTextField hostNameTxtFld = null;
	private JTextArea jTextArea = null;
	/**
	 * Replaced by the parsed text field value in setPower before each thread start; the thread
	 * reads it when binding.
	 */
	private int PORT_NO = 55555;	// デフォルトのポート番号
	/**
	 * Most recently started receive thread; setPower(false) closes its socket.
	 */
	private InnerThread thread;
	private JComboBox jComboBox = null;
	/**
	 * Open MIDI output device, or null after "no connection" is chosen; read by the receive thread
	 * and the All Notes OFF button.
	 */
	private MidiDevice dev;
	/**
	 * The receiver of dev, obtained once and used for every message until dev is released.
	 */
	private Receiver receiver;
	private JCheckBox monitorCheckBox = null;
	private Button allSoundOff = null;

	/**
	 * This method initializes serverTglBtn	
	 * 	
	 * @return javax.swing.JToggleButton	
	 */
	private JToggleButton getServerTglBtn() {
		if (serverTglBtn == null) {
			serverTglBtn = new JToggleButton();
			serverTglBtn.setText("STANDBY");
			serverTglBtn.setPreferredSize(new Dimension(128, 26));
		}
		serverTglBtn.addActionListener(new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Turning on may deselect the toggle again if the port text isn't a number.
				UDPserver.this.setPower(serverTglBtn.isSelected());
			}
		});

		return serverTglBtn;
	}
	
	
	//内部クラス　UDP受信スレッド
	//============================
	class InnerThread extends Thread
	{
		/**
		 * Assigned inside run, so it stays null until binding succeeds.
		 */
		DatagramSocket socket;
		
		// close
		public void close() {
			if(socket != null) {
				socket.close();
			}
		}

		
		// 0 to 255の値に変換
		private int conv(byte b) {
			// Removes the sign so bytes print as 0-ff, e.g. (byte)0x90 is -112 and becomes 144,
			// printed as "90".
			return (b & (0xFF));
		}
		
		//========================================================================
		public void run(){
			try{
				// A bind failure throws before socket is assigned, which the handler below uses to
				// tell it apart from a close. The 33-byte buffer holds the count byte and up to 32
				// MIDI bytes.
				socket = new DatagramSocket(PORT_NO);
				//byte型の配列
				byte[] intByte = new byte[33];
				//バッファの設定
				DatagramPacket packet = new DatagramPacket(intByte,intByte.length);
				//受信待ちループ
				while(serverTglBtn.isSelected()){
					// Blocks until a datagram arrives; the loop condition is rechecked only after
					// a packet, so stopping depends on closing the socket.
					socket.receive(packet);
					// Byte 0 is the count, then the MIDI bytes, e.g. 03 90 3C 64 gives 90 3C 64.
					// The count is signed, so 0x80-0xFF read as negative and are dropped, as is 0
					// and a count beyond the bytes received.
					int length = packet.getData()[0];
					if (length < 1 || length > packet.getLength() - 1)
						continue;	// 無視
					// Copies buffer indices 1 to length, e.g. a count of 3 takes indices 1, 2 and
					// 3.
					byte [] midiData = new byte[length];
					for (int i = 0; i < midiData.length; i++) {
						midiData[i] = packet.getData()[i+1];
					}
					
					// Any byte sequence passes through as received, with no status check.
					MidiWrappedMessage mes = new MidiWrappedMessage(midiData);
					try {
						// Sends with timestamp 0 through the cached receiver; with no open device
						// the packet is dropped and a notice logged.
						if (dev !=null && dev.isOpen()) {
							getReceiver().send(mes, 0);
						} else {
							jTextArea.setText("Could not open the MidiPort");
						}
					} catch (MidiUnavailableException me) {
						me.printStackTrace();
					}
					if (monitorCheckBox.isSelected()) {
						String datas = "";
						int status = mes.getStatus();
						// E.g. status 0x93 gives channel 4 and type 0x90, NOTE_ON.
						int ch = (status & 0x0f) + 1;	// 下位4ビット
						status &= 0xF0;	// 上位4bit
						// Only note on, note off and control change get a decoded line, with data
						// bytes printed as signed Java bytes.
						switch (status) {
						case ShortMessage.NOTE_ON:
							datas = "CH" + ch 
								+ ": NOTE_ON "
								+ mes.getMessage()[1]
								+ " " + mes.getMessage()[2];
							break;
						case ShortMessage.NOTE_OFF:
							datas = "CH" + ch 
								+ ": NOTE_OFF "
								+ mes.getMessage()[1] + " "
								+ mes.getMessage()[2];
							break;
						case ShortMessage.CONTROL_CHANGE:
							datas = "CH" + ch 
								+ ": ContorolChange "
								+ mes.getMessage()[1] + " "
								+ mes.getMessage()[2];
							break;
						default:
							// Other statuses print each byte in hex via conv, e.g. E0 00 40
							// becomes "e0 0 40 ".
							for (byte b: mes.getMessage()) {
								datas += Integer.toHexString(conv(b)) + " ";
							}
						}
						jTextArea.setText(datas);
					}
				}
			} catch (SocketException e) {
				// Closing the socket ends the loop. A port that can't be bound leaves socket null,
				// and then the toggle is released, once setPower(true) has finished.
				if (socket == null) {
					e.printStackTrace();
					// setPower changes Swing components, so it is posted to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							setPower(false);
						}
					});
				}
			} catch(IOException e) {
				// Any other I/O failure while receiving stops the server and releases the toggle.
				e.printStackTrace();
				setPower(false);
			}
		}
}	// end InnerThread
	
	
	//========================================================================
	private JTextField getPortNoTxtFld() {
		if (portNoTxtFld == null) {
			portNoTxtFld = new JTextField();
			// Matches the initial PORT_NO; setPower parses this text each time the server starts.
			portNoTxtFld.setText("55555");
			portNoTxtFld.setPreferredSize(new Dimension(6, 19));
		}
		return portNoTxtFld;
	}

	// This method initializes HostNameTxtFld	
	private JTextField getHostNameTxtFld() {
		if (hostNameTxtFld == null) {
			hostNameTxtFld = new JTextField();
			hostNameTxtFld.setEnabled(true);
			// Read-only; dispInfo fills it with the host name and address.
			hostNameTxtFld.setEditable(false);
		}
		return hostNameTxtFld;
	}

	// This method initializes jTextArea	
	private JTextArea getJTextArea() {
		if (jTextArea == null) {
			jTextArea = new JTextArea(){
				// Appends instead of replacing. The current text is split into lines, and the
				// first line is dropped once there are more than six. Empty lines are left out of
				// the rebuilt text. Synchronized, since the receive thread writes here too.
				@Override
				public synchronized void setText(String text){
				    String temp[] = getText().split("\n");//１行づつの配列とする
				    ArrayList<String> arraylist = new ArrayList<String>(Arrays.asList(temp));
				    // More than six means seven existing lines become six, and the new one makes
				    // seven again, matching setRows(7).
				    if(arraylist.size() > 6)//6行を超えた場合、１行削除する
				        arraylist.remove(0);
				    arraylist.add(text + "\n");//１行追加する
				    
				    String result = new String();
				    for(String line : arraylist){//１行づつ再設定しなおす（複数の場合、改行コードも必要なので）
				    	// Drops the empty entry that split returns for an empty text, so the first
				    	// message doesn't start with a blank line.
				    	if (line.equals("")) continue;
				        result += line + "\n";
				    }
				    
				    super.setText(result);
				}
			};
			jTextArea.setEditable(false);
			jTextArea.setFocusable(false);
			jTextArea.setBackground(new Color(127, 127, 127));
			jTextArea.setForeground(Color.white);
			jTextArea.setCaretColor(Color.white);
			jTextArea.setRows(7);
			jTextArea.setPreferredSize(new Dimension(200, 200));
			jTextArea.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		}
		return jTextArea;
	}

	// This method initializes receiver	
	private Receiver getReceiver() throws MidiUnavailableException {
		// Fetched lazily from dev, so dev must be non-null here; the combo listener nulls receiver
		// whenever dev is closed, so the next call fetches one from the new device.
		if (receiver == null) {
			receiver = dev.getReceiver();
		}
		return receiver;
	}

	// This method initializes jComboBox	
	private JComboBox getJComboBox() {
		if (jComboBox == null) {
			// The box selects "no connection" in its own constructor before this listener is
			// added, so the window starts with no device open.
			jComboBox = new MidiOutDeviceComboBox();
			jComboBox.setName("");
			jComboBox.setToolTipText("Select OutputDevice");
			jComboBox.addActionListener(new java.awt.event.ActionListener() {

				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Choosing a device first closes any previous one, receiver then device, and
					// opens the new one; choosing "no connection" only closes.
					if (jComboBox.getSelectedItem() instanceof MidiDevice.Info) {
						if (dev != null) {
							try {
								// If no receiver was fetched yet, getReceiver obtains one just so
								// it can be closed.
								getReceiver().close();
							} catch (MidiUnavailableException me) {
								me.printStackTrace();
							}
							dev.close();
							dev = null;
							receiver = null;
						}
						try {
							dev = MidiSystem.getMidiDevice((MidiDevice.Info)jComboBox.getSelectedItem());
							dev.open();
						
							jTextArea.setText(dev.getDeviceInfo().getName() + "に接続しました");
						} catch (MidiUnavailableException me) {
							// If open fails, dev stays set but closed, which the isOpen checks in
							// the receive loop and the button treat as no device.
							me.printStackTrace();
						}
					} else {
						if (dev != null) {
							try {
								getReceiver().close();
							} catch (MidiUnavailableException me) {
								me.printStackTrace();
							}
							dev.close();
							dev = null;
							receiver = null;
						}
					}
				}
			});
		}
		return jComboBox;
	}

	/**
	 * This method initializes monitorCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getMonitorCheckBox() {
		if (monitorCheckBox == null) {
			monitorCheckBox = new JCheckBox();
			monitorCheckBox.setText("MIDI Monitor");
			monitorCheckBox.setFont(new Font("Arial", Font.PLAIN, 12));
			monitorCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
		}
		return monitorCheckBox;
	}

	/**
	 * This method initializes allSoundOff	
	 * 	
	 * @return java.awt.Button	
	 */
	private Button getAllSoundOff() {
		if (allSoundOff == null) {
			allSoundOff = new Button();
			allSoundOff.setLabel("All Notes OFF");
			allSoundOff.setPreferredSize(new Dimension(128, 21));
			allSoundOff.addActionListener(new java.awt.event.ActionListener() {

				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (dev != null && dev.isOpen()) {
						// Sends controller 0x7B (All Notes Off) with value 0 on each of the 16
						// channels 0-15; a failure on one channel is logged and the loop goes on.
						for(int i=0;i<16;i++){
							ShortMessage mes = new ShortMessage();
							try {
								mes.setMessage(ShortMessage.CONTROL_CHANGE, i, 0x7b, 0);
								getReceiver().send(mes, 0);
							} catch (MidiUnavailableException me) {
								jTextArea.setText("MidiUnavailableException");
							} catch (InvalidMidiDataException ie) {
								jTextArea.setText("InvalidMidiDataException");
							}
						}
						jTextArea.setText("ALL NOTES OFF");
					} else {
						jTextArea.setText("MIDIデバイスが接続されていません");
					}
				}
			});
		}
		return allSoundOff;
	}
	
	/**
	 * Switches to the Windows look and feel only when it is installed; any failure keeps the
	 * default.
	 */
	public static void main(String[] args) {
		// Windowsルックアンドフィール（仮）
		UIManager.LookAndFeelInfo info[] = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo lafi : info) {
        	try {
				if (lafi.getName().equals("Windows")){
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
					UnsupportedLookAndFeelException e) {
				// そのまま使う
			}
        }
		
		// Swingのディスパッチ・スレッド内でUI生成
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				UDPserver thisClass = new UDPserver();
				// JFrame runs window listeners before the close operation, so windowClosing calls
				// closePort before the process exits.
				thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				thisClass.setVisible(true);
				// Runs after the frame is shown, since initialize has already created the host
				// field it writes to.
				thisClass.dispInfo();
			}
		});

	}

	/**
	 * This is the default constructor
	 */
	public UDPserver() {
		super();
		initialize();
		addWindowListener(this);
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		// Fixed size; the layout in getJContentPane is laid out for this frame.
		this.setSize(378, 297);
		this.setResizable(false);
		this.setContentPane(getJContentPane());
		this.setTitle("MIDI-LAN server");
	}

	//========================================================================
	private void dispInfo() {
		// ホスト・名前情報の設定
		InetAddress inaHost;
		try {
			// Falls back to "Unknown" when the local host name can't be resolved; also called each
			// time the server starts.
			inaHost = InetAddress.getLocalHost();
			hostNameTxtFld.setText(inaHost.getHostName() + " / " + inaHost.getHostAddress());
		} catch (UnknownHostException e) {
			hostNameTxtFld.setText("Unknown");
		}
	}
	
	// パワースイッチ
	private void setPower(boolean b) {
		if (b) {
			try {
				// Text that doesn't parse cancels the start and releases the toggle; the parsed
				// value is written back, e.g. " +5000 " becomes "5000".
				PORT_NO = Integer.parseInt(portNoTxtFld.getText().trim());
				portNoTxtFld.setText(Integer.toString(PORT_NO));
			} catch (NumberFormatException e) {
				serverTglBtn.setSelected(false);
				return;
			}
			// Must be selected before start, since the thread's loop runs only while the toggle is
			// selected.
			serverTglBtn.setSelected(true);
			portNoTxtFld.setEditable(false);
			dispInfo();
			thread = new InnerThread();
			thread.setPriority(Thread.MAX_PRIORITY);	// 優先度最大
			thread.start();
			jTextArea.setText("待ち受け開始");
		} else {
			// Closing the socket wakes the blocked receive so the thread ends.
			if (thread != null) thread.close();
			// setSelected fires no ActionEvent, so this doesn't call setPower again.
			if (serverTglBtn.isSelected())
				serverTglBtn.setSelected(false);
			portNoTxtFld.setEditable(true);
			jTextArea.setText("待ち受け停止");
		}
	}
	
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// Rows: 0 host label and field, 1 port label and field, 2 log area, 3 monitor box and
			// All Notes OFF, 4 device box, 5 toggle.
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints6.gridwidth = 2;
			gridBagConstraints6.insets = new Insets(4, 4, 4, 4);
			gridBagConstraints6.gridy = 5;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(4, 0, 8, 8);
			gridBagConstraints.gridy = 3;
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.anchor = GridBagConstraints.WEST;
			gridBagConstraints12.insets = new Insets(0, 4, 8, 0);
			gridBagConstraints12.gridy = 3;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints11.gridy = 4;
			gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.gridwidth = 2;
			gridBagConstraints11.insets = new Insets(0, 8, 0, 8);
			gridBagConstraints11.gridx = 0;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridy = 2;
			gridBagConstraints5.weightx = 1.0;
			gridBagConstraints5.weighty = 1.0;
			gridBagConstraints5.gridwidth = 2;
			gridBagConstraints5.insets = new Insets(8, 8, 0, 8);
			gridBagConstraints5.gridx = 0;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints4.gridy = 0;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.insets = new Insets(8, 4, 4, 8);
			gridBagConstraints4.gridx = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.insets = new Insets(0, 8, 0, 0);
			gridBagConstraints3.gridy = 0;
			jLabel1 = new JLabel();
			jLabel1.setText("Host Name/Address");
			jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
			jLabel1.setPreferredSize(new Dimension(120, 13));
			jLabel1.setFont(new Font("Arial", Font.PLAIN, 12));
			jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.anchor = GridBagConstraints.EAST;
			gridBagConstraints2.insets = new Insets(0, 8, 0, 0);
			gridBagConstraints2.gridy = 1;
			jLabel = new JLabel();
			jLabel.setText("Port Number");
			jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			jLabel.setPreferredSize(new Dimension(120, 13));
			jLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			jLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.gridy = 1;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.insets = new Insets(0, 4, 4, 8);
			gridBagConstraints1.gridx = 1;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getPortNoTxtFld(), gridBagConstraints1);
			jContentPane.add(jLabel, gridBagConstraints2);
			jContentPane.add(jLabel1, gridBagConstraints3);
			jContentPane.add(getHostNameTxtFld(), gridBagConstraints4);
			jContentPane.add(getJTextArea(), gridBagConstraints5);
			jContentPane.add(getJComboBox(), gridBagConstraints11);
			jContentPane.add(getMonitorCheckBox(), gridBagConstraints12);
			jContentPane.add(getAllSoundOff(), gridBagConstraints);
			jContentPane.add(getServerTglBtn(), gridBagConstraints6);
		}
		return jContentPane;
	}

	//========================================================================
	@Override
	public void windowActivated(WindowEvent e) {
	}

	//========================================================================
	@Override
	public void windowClosed(WindowEvent e) {
	}

	//========================================================================
	@Override
	public void windowClosing(WindowEvent e) {
		// Releases MIDI devices before the frame's close operation exits the process.
		closePort();
		return;
	}

	//========================================================================
	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	//========================================================================
	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	//========================================================================
	@Override
	public void windowIconified(WindowEvent e) {
	}

	//========================================================================
	@Override
	public void windowOpened(WindowEvent e) {
	}
	
	//========================================================================
	// MIDI関連あればclose
	private void closePort() {
		// Closes dev, then asks MidiSystem for each listed device and closes it too; lookup
		// failures are ignored so the remaining devices are still closed.
		if (dev != null)
			dev.close();
		int n = jComboBox.getItemCount();
		for (int i = 0; i < n; i++) {
			Object device = jComboBox.getItemAt(i);
			if (device instanceof MidiDevice.Info) {
				try{
					MidiSystem.getMidiDevice((MidiDevice.Info)device).close();
				} catch (MidiUnavailableException me) {}
			}
		}
	}

}  //  @jve:decl-index=0:visual-constraint="10,10"
