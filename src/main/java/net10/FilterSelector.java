/*
 * Builds a Swing panel where the user picks which MIDI messages to block, and decides for each
 * message whether it passes. A master "Use MIDI Filter" box sits on top. Below it, a titled grid
 * holds eight message-type boxes and sixteen channel boxes, each created lazily by its getter
 * while initialize lays the panel out. Toggling the master box reaches actionPerformed, which
 * enables or disables every other box through setLock. judgePass reads the current ticks: with the
 * master box off every message passes, and otherwise a message is dropped when its type box or its
 * channel box is ticked.
 */
package net10;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Implements ActionListener only for the master box; it is registered as a listener on no other
 * component.
 */
public class FilterSelector extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Master switch; while it is unticked, judgePass lets everything through and the boxes below
	 * are disabled.
	 */
	private JCheckBox filterON = null;
	private JPanel underPanel = null;
	/**
	 * Type boxes: a tick means messages of that type are dropped, not kept.
	 */
	private JCheckBox notechk = null;
	private JCheckBox ccchk = null;
	private JCheckBox aftertchk = null;
	private JCheckBox pgchk = null;
	private JCheckBox syncchk = null;
	private JCheckBox metachk = null;
	private JCheckBox sysexchk = null;
	private JCheckBox pbchk = null;
	/**
	 * chk1 to chk16 stand for MIDI channels 1 to 16, that is, the low nibble 0 to 15 of a channel
	 * status byte.
	 */
	private JCheckBox chk1 = null;
	private JCheckBox chk2 = null;
	private JCheckBox chk3 = null;
	private JCheckBox chk4 = null;
	private JCheckBox chk5 = null;
	private JCheckBox chk6 = null;
	private JCheckBox chk7 = null;
	private JCheckBox chk8 = null;
	private JCheckBox chk9 = null;
	private JCheckBox chk10 = null;
	private JCheckBox chk11 = null;
	private JCheckBox chk12 = null;
	private JCheckBox chk13 = null;
	private JCheckBox chk14 = null;
	private JCheckBox chk15 = null;
	private JCheckBox chk16 = null;

	public FilterSelector() {
		super();
		initialize();
		// initialize must run first, because it creates every box through the getters and setLock
		// dereferences each field without a null check; the master box starts unticked, so the
		// grid starts disabled.
		this.setLock(filterON.isSelected());
	}
	/**
	 * Changes only enablement and leaves ticks as they were, so a choice made earlier comes back
	 * into force when the filter is switched on again.
	 */
	private void setLock(boolean b){
		notechk.setEnabled(b);
		ccchk.setEnabled(b);
		aftertchk.setEnabled(b);
		pgchk.setEnabled(b);
		syncchk.setEnabled(b);
		metachk.setEnabled(b);
		sysexchk.setEnabled(b);
		pbchk.setEnabled(b);
		chk1.setEnabled(b);
		chk2.setEnabled(b);
		chk3.setEnabled(b);
		chk4.setEnabled(b);
		chk5.setEnabled(b);
		chk6.setEnabled(b);
		chk7.setEnabled(b);
		chk8.setEnabled(b);
		chk9.setEnabled(b);
		chk10.setEnabled(b);
		chk11.setEnabled(b);
		chk12.setEnabled(b);
		chk13.setEnabled(b);
		chk14.setEnabled(b);
		chk15.setEnabled(b);
		chk16.setEnabled(b);
	}
	/**
	 * Reports the master box alone; it says nothing about whether any type or channel box is
	 * ticked.
	 */
	public boolean isFilterOn(){
		return filterON.isSelected();
	}

	private void initialize() {
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHgap(0);
		borderLayout.setVgap(0);
		this.setLayout(borderLayout);
		// Initial size only; a parent layout manager may give the panel other bounds.
		this.setSize(246, 227);
		this.add(getFilterON(), BorderLayout.NORTH);
		this.add(getUnderPanel(), BorderLayout.CENTER);
	}

	private JCheckBox getFilterON() {
		if (filterON == null) {
			filterON = new JCheckBox();
			filterON.setText("Use MIDI Filter");
			// The panel itself listens, so toggling this box reaches actionPerformed.
			filterON.addActionListener(this);
		}
		return filterON;
	}

	/**
	 * Column 0 holds the type boxes, column 1 holds CH1 to CH8 and column 2 holds CH9 to CH16,
	 * each on rows 0 to 7. A box's position comes from its gridx and gridy, not from the order of
	 * the add calls.
	 */
	private JPanel getUnderPanel() {
		if (underPanel == null) {
			GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
			gridBagConstraints23.gridx = 2;
			gridBagConstraints23.anchor = GridBagConstraints.WEST;
			gridBagConstraints23.gridy = 7;
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			gridBagConstraints22.gridx = 2;
			gridBagConstraints22.anchor = GridBagConstraints.WEST;
			gridBagConstraints22.gridy = 6;
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 2;
			gridBagConstraints21.anchor = GridBagConstraints.WEST;
			gridBagConstraints21.gridy = 5;
			GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
			gridBagConstraints20.gridx = 2;
			gridBagConstraints20.anchor = GridBagConstraints.WEST;
			gridBagConstraints20.gridy = 4;
			GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
			gridBagConstraints19.gridx = 2;
			gridBagConstraints19.anchor = GridBagConstraints.WEST;
			gridBagConstraints19.gridy = 3;
			GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
			gridBagConstraints18.gridx = 2;
			gridBagConstraints18.anchor = GridBagConstraints.WEST;
			gridBagConstraints18.gridy = 2;
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.gridx = 2;
			gridBagConstraints17.anchor = GridBagConstraints.WEST;
			gridBagConstraints17.gridy = 1;
			GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
			gridBagConstraints16.gridx = 2;
			gridBagConstraints16.anchor = GridBagConstraints.WEST;
			gridBagConstraints16.gridy = 0;
			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.gridx = 0;
			gridBagConstraints15.anchor = GridBagConstraints.WEST;
			gridBagConstraints15.gridy = 2;
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			// Column 1 constraints set no anchor, so CH1 to CH8 keep the default CENTER anchor,
			// while columns 0 and 2 align left.
			gridBagConstraints14.gridx = 1;
			gridBagConstraints14.gridy = 7;
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridx = 1;
			gridBagConstraints13.gridy = 6;
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 1;
			gridBagConstraints12.gridy = 5;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 1;
			gridBagConstraints11.gridy = 4;
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 1;
			gridBagConstraints10.gridy = 3;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.gridx = 1;
			gridBagConstraints9.gridy = 2;
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 1;
			gridBagConstraints8.gridy = 1;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 1;
			gridBagConstraints7.gridy = 0;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.anchor = GridBagConstraints.WEST;
			gridBagConstraints6.gridy = 7;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.anchor = GridBagConstraints.WEST;
			gridBagConstraints5.gridy = 6;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.anchor = GridBagConstraints.WEST;
			gridBagConstraints4.gridy = 5;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.gridy = 4;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 3;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.gridy = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.gridy = 0;
			underPanel = new JPanel();
			underPanel.setLayout(new GridBagLayout());
			underPanel.setBorder(BorderFactory.createTitledBorder("Message Type"));
			underPanel.add(getNotechk(), gridBagConstraints);
			underPanel.add(getCcchk(), gridBagConstraints1);
			underPanel.add(getAftertchk(), gridBagConstraints2);
			underPanel.add(getPgchk(), gridBagConstraints3);
			underPanel.add(getSyncchk(), gridBagConstraints4);
			underPanel.add(getMetachk(), gridBagConstraints5);
			underPanel.add(getSysexchk(), gridBagConstraints6);
			underPanel.add(getChk1(), gridBagConstraints7);
			underPanel.add(getChk2(), gridBagConstraints8);
			underPanel.add(getChk3(), gridBagConstraints9);
			underPanel.add(getChk4(), gridBagConstraints10);
			underPanel.add(getChk5(), gridBagConstraints11);
			underPanel.add(getChk6(), gridBagConstraints12);
			underPanel.add(getChk7(), gridBagConstraints13);
			underPanel.add(getChk8(), gridBagConstraints14);
			// Added after CH8 but placed by its constraints at column 0, row 2, between
			// ControlChange and ChannelAfterTouch.
			underPanel.add(getPbchk(), gridBagConstraints15);
			underPanel.add(getChk9(), gridBagConstraints16);
			underPanel.add(getChk10(), gridBagConstraints17);
			underPanel.add(getChk11(), gridBagConstraints18);
			underPanel.add(getChk12(), gridBagConstraints19);
			underPanel.add(getChk13(), gridBagConstraints20);
			underPanel.add(getChk14(), gridBagConstraints21);
			underPanel.add(getChk15(), gridBagConstraints22);
			underPanel.add(getChk16(), gridBagConstraints23);
		}
		return underPanel;
	}

	/**
	 * Each getter creates its box on the first call and returns the same instance afterwards. No
	 * getter adds a listener, so ticking a type or channel box has no effect until judgePass next
	 * reads it.
	 */
	private JCheckBox getNotechk() {
		if (notechk == null) {
			notechk = new JCheckBox();
			notechk.setText("NoteON/OFF");
		}
		return notechk;
	}

	private JCheckBox getCcchk() {
		if (ccchk == null) {
			ccchk = new JCheckBox();
			ccchk.setText("ContorolChange");
		}
		return ccchk;
	}

	private JCheckBox getAftertchk() {
		if (aftertchk == null) {
			aftertchk = new JCheckBox();
			aftertchk.setText("ChannelAfterTouch");
		}
		return aftertchk;
	}

	private JCheckBox getPgchk() {
		if (pgchk == null) {
			pgchk = new JCheckBox();
			pgchk.setText("ProgramChange");
		}
		return pgchk;
	}

	private JCheckBox getSyncchk() {
		if (syncchk == null) {
			syncchk = new JCheckBox();
			syncchk.setText("MidiClock/MMC");
		}
		return syncchk;
	}

	private JCheckBox getMetachk() {
		if (metachk == null) {
			metachk = new JCheckBox();
			metachk.setText("MetaMessage");
		}
		return metachk;
	}

	private JCheckBox getSysexchk() {
		if (sysexchk == null) {
			sysexchk = new JCheckBox();
			sysexchk.setText("SystemExclusive");
		}
		return sysexchk;
	}

	private JCheckBox getChk1() {
		if (chk1 == null) {
			chk1 = new JCheckBox();
			chk1.setText("CH1");
		}
		return chk1;
	}

	private JCheckBox getChk2() {
		if (chk2 == null) {
			chk2 = new JCheckBox();
			chk2.setText("CH2");
		}
		return chk2;
	}

	private JCheckBox getChk3() {
		if (chk3 == null) {
			chk3 = new JCheckBox();
			chk3.setText("CH3");
		}
		return chk3;
	}

	private JCheckBox getChk4() {
		if (chk4 == null) {
			chk4 = new JCheckBox();
			chk4.setText("CH4");
		}
		return chk4;
	}

	private JCheckBox getChk5() {
		if (chk5 == null) {
			chk5 = new JCheckBox();
			chk5.setText("CH5");
		}
		return chk5;
	}

	private JCheckBox getChk6() {
		if (chk6 == null) {
			chk6 = new JCheckBox();
			chk6.setText("CH6");
		}
		return chk6;
	}

	private JCheckBox getChk7() {
		if (chk7 == null) {
			chk7 = new JCheckBox();
			chk7.setText("CH7");
		}
		return chk7;
	}

	private JCheckBox getChk8() {
		if (chk8 == null) {
			chk8 = new JCheckBox();
			chk8.setText("CH8");
		}
		return chk8;
	}

	private JCheckBox getPbchk() {
		if (pbchk == null) {
			pbchk = new JCheckBox();
			pbchk.setText("PitchBend");
		}
		return pbchk;
	}

	private JCheckBox getChk9() {
		if (chk9 == null) {
			chk9 = new JCheckBox();
			chk9.setText("CH9");
		}
		return chk9;
	}

	private JCheckBox getChk10() {
		if (chk10 == null) {
			chk10 = new JCheckBox();
			chk10.setText("CH10");
		}
		return chk10;
	}

	private JCheckBox getChk11() {
		if (chk11 == null) {
			chk11 = new JCheckBox();
			chk11.setText("CH11");
		}
		return chk11;
	}

	private JCheckBox getChk12() {
		if (chk12 == null) {
			chk12 = new JCheckBox();
			chk12.setText("CH12");
		}
		return chk12;
	}

	private JCheckBox getChk13() {
		if (chk13 == null) {
			chk13 = new JCheckBox();
			chk13.setText("CH13");
		}
		return chk13;
	}

	private JCheckBox getChk14() {
		if (chk14 == null) {
			chk14 = new JCheckBox();
			chk14.setText("CH14");
		}
		return chk14;
	}

	private JCheckBox getChk15() {
		if (chk15 == null) {
			chk15 = new JCheckBox();
			chk15.setText("CH15");
		}
		return chk15;
	}

	private JCheckBox getChk16() {
		if (chk16 == null) {
			chk16 = new JCheckBox();
			chk16.setText("CH16");
		}
		return chk16;
	}

	/**
	 * Reacts to the master box only; events from any other source are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == filterON){
			setLock(filterON.isSelected());
		}

	}

	/**
	 * Returns true to let the message through and false to drop it. The type is checked first,
	 * then the channel, and any matching tick drops the message.
	 */
	public boolean judgePass(MidiMessage message) {
		// With the master box off, no other box is read, so ticks left on disabled boxes have no
		// effect.
		if (!filterON.isSelected())
			return true;
		// The high nibble is the message type. For example, status 0x93 gives 0x90, a note-on, and
		// its channel nibble 3 is read further down.
		int msg = message.getStatus() & 0xf0;
		switch (msg) {
		// Note-off 0x80 and note-on 0x90 share one box.
		case ShortMessage.NOTE_OFF:
		case ShortMessage.NOTE_ON:
			if (notechk.isSelected())
				return false;
			break;
		case ShortMessage.CONTROL_CHANGE:
			if (ccchk.isSelected())
				return false;
			break;
		case ShortMessage.CHANNEL_PRESSURE:
			if (aftertchk.isSelected())
				return false;
			break;
		case ShortMessage.PROGRAM_CHANGE:
			if (pgchk.isSelected())
				return false;
			break;
		case ShortMessage.PITCH_BEND:
			if (pbchk.isSelected())
				return false;
			break;
		case 0xF0:
			// Every system message reads 0xF0 here, so the whole status decides.
			switch (message.getStatus()) {
			// Status 0xFF goes to the meta box whether the object is a MetaMessage or a
			// ShortMessage carrying the same status byte.
			case MetaMessage.META:
				if (metachk.isSelected())
					return false;
				break;
			// 0xF0 starts a normal system exclusive message and 0xF7 a special one. A 0xF7 message
			// has 0xF7 as its first byte, so it never counts as MMC.
			case SysexMessage.SYSTEM_EXCLUSIVE:
			case SysexMessage.SPECIAL_SYSTEM_EXCLUSIVE:
				// MMC (F0 7F <device> 06 ...) belongs to MidiClock/MMC, not to SystemExclusive.
				byte[] data = message.getMessage();
				// Needs at least four bytes so that data[3] exists. For example, F0 7F 7F 06 01 F7
				// has 7F at index 1 and 06 at index 3, so it goes to syncchk, while F0 43 10 ...
				// goes to sysexchk.
				boolean mmc = data.length > 3 && data[0] == (byte) 0xF0 && data[1] == 0x7F
						&& data[3] == 0x06;
				if (mmc ? syncchk.isSelected() : sysexchk.isSelected())
					return false;
				break;
			default:
				// clock, start, stop, song position, time code and the other system messages
				if (syncchk.isSelected())
					return false;
				break;
			}
			break;
		// Types with no box of their own, such as polyphonic key pressure 0xA0, are checked only
		// against the channel boxes.
		default:
			break;
		}
		// A channel message (0x80 to 0xEF) on a ticked channel is filtered out, whatever its type.
		JCheckBox[] channels = { chk1, chk2, chk3, chk4, chk5, chk6, chk7, chk8, chk9, chk10, chk11,
				chk12, chk13, chk14, chk15, chk16 };
		// The index is the status low nibble; for example, 0xB9 selects channels[9], which is
		// chk10 (CH10). The range test runs first, so system statuses of 0xF0 and above never
		// index the array.
		if (msg >= 0x80 && msg < 0xF0 && channels[message.getStatus() & 0x0f].isSelected())
			return false;
		// What no ticked box names passes.
		return true;
	}

}
