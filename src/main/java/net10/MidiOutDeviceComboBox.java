/*
 * Fills a combo box with a "no connection" entry, then the MidiDevice.Info of each MIDI device
 * that accepts receivers, leaving out the Java Sound sequencer and synthesizer, and selects the
 * first entry.
 */
package net10;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.JComboBox;

class MidiOutDeviceComboBox extends JComboBox {
	private static final long serialVersionUID = 825741840204081710L;
	
	private MidiDevice.Info[] devInfos;
	MidiDevice midiDev = null;
	
	//========================================================================
	public MidiOutDeviceComboBox() {
		super();
		
		addItem("no connection");
	
		// 内部シンセ・シーケンサは一覧から除外する
		devInfos = MidiSystem.getMidiDeviceInfo();
		for (int i=0; i<devInfos.length; i++) {
			try{
				// getMaxReceivers returns -1 for unlimited receivers, so only devices reporting
				// zero are skipped as inputs-only.
				if(MidiSystem.getMidiDevice(devInfos[i]).getMaxReceivers() != 0
					&& !devInfos[i].getName().equals("Real Time Sequencer")
					&& !devInfos[i].getName().equals("Java Sound Synthesizer"))
				{
					addItem(devInfos[i]);	// デバイス登録
				}
			}catch(MidiUnavailableException me){
				;;	// do nothing
			}
		}
		setSelectedIndex(0);
		
	}

}
