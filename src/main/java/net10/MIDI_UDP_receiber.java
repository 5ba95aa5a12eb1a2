/*
 * Forwards each MIDI message handed to this Receiver to a fixed address as one UDP datagram, and
 * shows the bytes sent, in hex, in a text component. setAddress opens a socket connected to that
 * address, closing any earlier one. send does nothing until isActive is set true, and nothing
 * after close has nulled the socket.
 */
package net10;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class MIDI_UDP_receiber implements Receiver {

	static int cnt = 0;
	DatagramSocket socket = null;
	InetSocketAddress insads = null;
	String status = "";
	JTextComponent txtarea = null;
	private boolean isMonitor = true;
	public boolean isActive = false;

	public MIDI_UDP_receiber(JTextComponent tex) {
		try {
			// Defaults to this machine's host name and port 55555. Exceptions are only printed, so
			// the object is still built when no socket could be opened.
			setAddress(InetAddress.getLocalHost().getHostName(), 55555);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		txtarea = tex;
	}

	public MIDI_UDP_receiber(String address, int port, JTextArea tex) throws SocketException {
		setAddress(address, port);
		txtarea = tex;
	}

	public void setAddress(String address, int port_number) throws SocketException {
		if (socket != null) {
			socket.disconnect();
			socket.close();
		}
		socket = new DatagramSocket();
		insads = new InetSocketAddress(address, port_number);
		socket.connect(insads);
	}

	@Override
	public void close() {
		if (socket == null)
			return;
		socket.close();
		socket.disconnect();
		socket = null;
	}

	@Override
	public void send(MidiMessage message, long timeStamp) {
		if(!isActive) return ;
		if(socket==null)return;
		byte[] midiData = message.getMessage();
		// packet layout: one length byte followed by the raw MIDI bytes
		byte[] packetData = new byte[midiData.length+1];
		// Lengths of 128 or more become negative bytes, and 256 or more wrap, so a 300-byte
		// message is announced as 44.
		packetData[0] = (byte) midiData.length;
		for(int i = 0 ; i <midiData.length ;i++) packetData[i+1]=midiData[i];

		if(!isMonitor)return;
		try {
			socket.send(new DatagramPacket(packetData, 0, packetData.length));
			status = "";
			// toHexString drops leading zeros, so the bytes 90 3C 05 are shown as "90 3C 5 ".
			for (byte bt : midiData)
				status += Integer.toHexString(bt & 0xff) + " ";
			status = status.toUpperCase();
		} catch (SocketException e) {
			status = "SocketError";
		} catch (IOException e) {
			status = "IOError";
		} finally {
			txtarea.setText(status);
		}

	}

}
