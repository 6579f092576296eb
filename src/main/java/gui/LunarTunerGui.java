/*
 * Builds the tuner's one window, whose combo boxes and check boxes hold every setting, and offers
 * setters and speak methods that both the SpeechRec recognizer and the window's own listener call.
 * Each instrument's notes are MIDI numbers. showNotes copies the selected row into m_notes and
 * refills the note box with labels in the same order, so an index in the note box is an index into
 * m_notes. Spoken text and test tones are queued on one single-thread executor, and each task
 * tells SpeechRec to wait while it sounds. The instance is built when the class loads, so main,
 * getInstance and the tests share it.
 */
package gui;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import misc.ErrorDialog;
import speech.SpeechRec;

public class LunarTunerGui
extends JFrame
implements ActionListener
{
	/**
	 * The index of each name is its row in NOTES. showNotes and setInstrumentType both rely on
	 * this order.
	 */
	private static final String[] INSTRUMENTS = { "Automatic", "Guitar", "Bass", "Violin", "Ukulele" };
	// MIDI note numbers; Automatic is filled with the chromatic notes of octaves 2 to 5.
	private static final int[][] NOTES = { new int[48], { 40, 45, 50, 55, 59, 64 },
			{ 28, 33, 38, 43 }, { 55, 62, 69, 76 }, { 67, 60, 64, 69 } };
	/**
	 * Indexed by MIDI note % 12, so 0 is c. For example 70 % 12 = 10 gives "b flat".
	 */
	private static final String[] PHONETIC = { "c", "c sharp", "d", "e flat", "e", "f",
			"f sharp", "g", "a flat", "a", "b flat", "b" };

	static
	{
		for (int i = 0; i < NOTES[0].length; i++)
		{
			// i runs from 0 to 47, giving MIDI 36 to 83. showNotes labels these "c 2" to "b 5".
			NOTES[0][i] = 36 + i;
		}
	}

	/**
	 * Created eagerly, so the constructor, which allocates the voice and builds the window, has
	 * run before main or any caller touches the instance.
	 */
	private static LunarTunerGui m_instance = new LunarTunerGui();

	// Package access, so that the tests can look at the window.
	JComboBox<String> m_cbInstrumentType = new JComboBox<String>(INSTRUMENTS);
	JComboBox<String> m_cbInstrumentNote = new JComboBox<String>();
	JComboBox<Integer> m_cbNotifyInterval = new JComboBox<Integer>(new Integer[] { 3, 4, 5, 6, 7, 8, 9, 10 });
	JCheckBox m_chkEnableSpeech = new JCheckBox("Enable speech", true);
	JCheckBox m_chkEnableRec = new JCheckBox("Enable recognition", true);
	JCheckBox m_chkNotify = new JCheckBox("Notify");
	JButton m_btnPlay = new JButton("Play note");
	JTextArea m_txtInstructions = new JTextArea("Say read instrument, note, interval, "
			+ "instructions, speech or recognition.\nSay enable or disable speech or notify.\n"
			+ "Say disable recognition.\nSay set interval three to ten.\n"
			+ "Say set instrument, or instrument, and its name.\n"
			+ "Say set note, c to b, and sharp or flat.\nSay next note, last note or play note.");

	private int[] m_notes = null;
	private Voice m_voice = null;
	// One task at a time, so that speech and tones do not overlap.
	private ExecutorService m_audio = Executors.newSingleThreadExecutor();

	private LunarTunerGui()
	{
		super("Tuner");
		// The property names the voice directory that VoiceManager reads, so it is set before the
		// lookup. allocate loads the voice before any queued speak call uses it.
		System.setProperty("freetts.voices",
				"com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory");
		m_voice = VoiceManager.getInstance().getVoice("kevin16");
		m_voice.allocate();

		JPanel controls = new JPanel(new GridLayout(0, 2, 5, 5));
		controls.add(new JLabel("Instrument"));
		controls.add(m_cbInstrumentType);
		controls.add(new JLabel("Note"));
		controls.add(m_cbInstrumentNote);
		controls.add(new JLabel("Notify interval"));
		controls.add(m_cbNotifyInterval);
		controls.add(m_chkEnableSpeech);
		controls.add(m_chkEnableRec);
		controls.add(m_chkNotify);
		controls.add(m_btnPlay);
		m_txtInstructions.setEditable(false);
		add(controls, BorderLayout.NORTH);
		add(m_txtInstructions, BorderLayout.CENTER);

		m_cbInstrumentType.addActionListener(this);
		m_chkEnableRec.addActionListener(this);
		m_btnPlay.addActionListener(this);
		// Fills the note box and m_notes for the first instrument, Automatic. Until this runs
		// m_notes is null and every note method would fail. Adding the first item to an empty box
		// selects it, so "c 2" starts selected.
		showNotes();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
	}

	/**
	 * Recognition starts on a thread of its own, so main returns without waiting for
	 * recognizeSpeech.
	 */
	public static void main(String[] args)
	{
		getInstance().setVisible(true);
		new Thread()
		{
			public void run()
			{
				SpeechRec.getInstance().recognizeSpeech();
			}
		}.start();
	}

	public static LunarTunerGui getInstance()
	{
		return m_instance;
	}

	/**
	 * Only the three components registered in the constructor reach this, so anything else is the
	 * play button. setInstrumentType also lands here, because selecting from code fires an action
	 * event, and that keeps the note box in step.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == m_cbInstrumentType)
		{
			showNotes();
		}
		else if (e.getSource() == m_chkEnableRec)
		{
			SpeechRec.getInstance().setEnabled(m_chkEnableRec.isSelected());
		}
		else
		{
			playNote();
		}
	}

	private void showNotes()
	{
		m_notes = NOTES[m_cbInstrumentType.getSelectedIndex()];
		m_cbInstrumentNote.removeAllItems();
		for (int note : m_notes)
		{
			// The label is the pitch name and octave. For example 40 gives PHONETIC[4] "e" and 40
			// / 12 - 1 = 2, so "e 2", and 76 gives "e 5".
			m_cbInstrumentNote.addItem(PHONETIC[note % 12] + " " + (note / 12 - 1));
		}
	}

	public Vector<String> getInstruments()
	{
		return new Vector<String>(Arrays.asList(INSTRUMENTS));
	}

	public String getSelectedInstrument()
	{
		return (String) m_cbInstrumentType.getSelectedItem();
	}

	/**
	 * The match ignores case. A name that isn't in the list leaves the selection unchanged.
	 */
	public void setInstrumentType(String instrument)
	{
		for (int i = 0; i < INSTRUMENTS.length; i++)
		{
			if (INSTRUMENTS[i].equalsIgnoreCase(instrument))
			{
				m_cbInstrumentType.setSelectedIndex(i);
			}
		}
	}

	/**
	 * One name per entry of m_notes, in note-box order. For Automatic each name therefore appears
	 * four times.
	 */
	public Vector<String> getPhoneticNotes()
	{
		Vector<String> names = new Vector<String>();
		for (int note : m_notes)
		{
			names.add(PHONETIC[note % 12]);
		}
		return names;
	}

	/**
	 * Needs a selected note, because index -1 would throw. Example: 64 / 12 - 1 = 4.
	 */
	public int getCurrentOctave()
	{
		return m_notes[m_cbInstrumentNote.getSelectedIndex()] / 12 - 1;
	}

	/**
	 * note is a pitch class from 0 to 11 and keeps the current octave. From "e 4" (64), note 10
	 * gives (4 + 1) * 12 + 10 = 70, "b flat 4". If the instrument has no such note, the selection
	 * stays.
	 */
	public void setNote(int note)
	{
		int wanted = (getCurrentOctave() + 1) * 12 + note;
		for (int i = 0; i < m_notes.length; i++)
		{
			if (m_notes[i] == wanted)
			{
				m_cbInstrumentNote.setSelectedIndex(i);
			}
		}
	}

	/**
	 * Takes the first match in list order, which for Automatic is the lowest octave. For Guitar
	 * "a" selects index 1 (45, "a 2").
	 */
	public void setNoteByPhonetic(String phonetic)
	{
		for (int i = 0; i < m_notes.length; i++)
		{
			if (PHONETIC[m_notes[i] % 12].equalsIgnoreCase(phonetic))
			{
				m_cbInstrumentNote.setSelectedIndex(i);
				return;
			}
		}
	}

	public void setNextNote()
	{
		// Clamped, so "next" on the last note keeps it selected.
		m_cbInstrumentNote.setSelectedIndex(Math.min(m_cbInstrumentNote.getSelectedIndex() + 1,
				m_notes.length - 1));
	}

	public void setPrevNote()
	{
		// Clamped at the first note.
		m_cbInstrumentNote.setSelectedIndex(Math.max(m_cbInstrumentNote.getSelectedIndex() - 1, 0));
	}

	public void setInterval(int interval)
	{
		// The value is boxed to Integer to match the items. A value outside 3 to 10 is not in this
		// non-editable box, so the selection stays.
		m_cbNotifyInterval.setSelectedItem(interval);
	}

	public void toggleSpeech(boolean on)
	{
		// No more is needed here, because speak reads the box each time it is called.
		m_chkEnableSpeech.setSelected(on);
	}

	public void toggleNotify(boolean on)
	{
		m_chkNotify.setSelected(on);
	}

	public void toggleRec(boolean on)
	{
		// setSelected fires no action event, so SpeechRec must be told directly here, unlike a
		// click on the box.
		m_chkEnableRec.setSelected(on);
		SpeechRec.getInstance().setEnabled(on);
	}

	public void speakCbInstrumentType()
	{
		speak("Instrument " + getSelectedInstrument(), false);
	}

	public void speakCbInstrumentNote()
	{
		speak("Note " + m_cbInstrumentNote.getSelectedItem(), false);
	}

	public void speakCbNotifyInterval()
	{
		speak("Notify interval " + m_cbNotifyInterval.getSelectedItem(), false);
	}

	public void speakChkEnableSpeech()
	{
		speak(m_chkEnableSpeech.getText() + (m_chkEnableSpeech.isSelected() ? " on" : " off"), false);
	}

	public void speakChkEnableRec()
	{
		speak(m_chkEnableRec.getText() + (m_chkEnableRec.isSelected() ? " on" : " off"), false);
	}

	/**
	 * force lets the instructions be spoken even while speech is off.
	 */
	public void speakTxtInstructions(boolean force)
	{
		speak(m_txtInstructions.getText(), force);
	}

	private void speak(String text, boolean force)
	{
		// The box is read when the text is queued, not when it is spoken.
		if (force || m_chkEnableSpeech.isSelected())
		{
			sound(text, 0);
		}
	}

	public void playNote()
	{
		// Equal temperament from MIDI 69 at 440 Hz. Violin a (69) gives 440 Hz, and 76 gives 440 *
		// 2^(7/12), about 659.3 Hz.
		sound(null, 440 * Math.pow(2, (m_notes[m_cbInstrumentNote.getSelectedIndex()] - 69) / 12.0));
	}

	/**
	 * Speaks the text, or without one plays a tone of that frequency for a second. Recognition
	 * waits meanwhile, so that it does not hear the tuner itself.
	 */
	private void sound(final String text, final double frequency)
	{
		// Tasks run one at a time in the order they were queued, so a spoken read-out finishes
		// before a following tone starts.
		m_audio.execute(new Runnable()
		{
			public void run()
			{
				// Set before any sound and cleared after the catch, so a failed sound still lets
				// recognition resume.
				SpeechRec.getInstance().setWait(true);
				try
				{
					if (text != null)
					{
						m_voice.speak(text);
					}
					else
					{
						// 16 kHz, 16-bit, mono, signed, big-endian. ByteBuffer writes big-endian
						// by default, which matches.
						AudioFormat format = new AudioFormat(16000, 16, 1, true, true);
						// 32000 bytes are 16000 two-byte samples, which is one second.
						ByteBuffer tone = ByteBuffer.allocate(32000);
						while (tone.hasRemaining())
						{
							// position() counts bytes, two per sample, so sample n gives sin(2π ·
							// frequency · n / 16000). At 440 Hz a cycle spans about 36.4 samples.
							// The amplitude is 8000 of a possible 32767.
							tone.putShort((short) (8000 * Math.sin(Math.PI * frequency * tone.position() / 16000)));
						}
						SourceDataLine line = AudioSystem.getSourceDataLine(format);
						line.open(format);
						line.start();
						line.write(tone.array(), 0, tone.capacity());
						// drain waits until the tone has played, so close and setWait(false) don't
						// cut it short.
						line.drain();
						line.close();
					}
				}
				catch (Exception e)
				{
					ErrorDialog.show("Cannot play the sound: " + e);
				}
				SpeechRec.getInstance().setWait(false);
			}
		});
	}
}
