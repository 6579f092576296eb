/*
 * Drives the real tuner through main, with both audio properties set so that sound goes through
 * files. Each test speaks commands with FreeTTS through say, then checks the window through its
 * package-access fields or the bytes added to the speaker file. All tests share one window and one
 * recognizer and may run in any order, so each first sets the controls it relies on.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.VoiceManager;
import com.sun.speech.freetts.audio.SingleFileAudioPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ShortBuffer;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Speaks each command into the stand-in microphone while the tuner runs as main starts it, and
 * looks at the window and at what reaches the speaker.
 */
public class LunarTunerGuiTest
{
	private static File m_mic;
	private static File m_speaker;
	private static Voice m_voice;
	private static LunarTunerGui m_gui;
	// Seconds to wait for a command to show; the first waits for the recognizer to load.
	private static int m_patience = 180;

	@BeforeClass
	public static void start() throws Exception
	{
		m_mic = File.createTempFile("microphone", ".raw");
		m_speaker = File.createTempFile("speaker", ".raw");
		m_mic.deleteOnExit();
		m_speaker.deleteOnExit();
		// Set before main so that the recognizer and the tuner open the file-backed mixer and not
		// a real device.
		System.setProperty("microphone.file", m_mic.getPath());
		System.setProperty("speaker.file", m_speaker.getPath());
		LunarTunerGui.main(new String[0]);
		m_gui = LunarTunerGui.getInstance();
		m_voice = VoiceManager.getInstance().getVoice("kevin16");
		m_voice.allocate();
		// The first command also waits, up to 180 seconds, for the recognizer to load. Later
		// commands get 12 seconds.
		say("set interval ten");
		assertEquals(10, m_gui.m_cbNotifyInterval.getSelectedItem());
		m_patience = 12;
	}

	/**
	 * Appends the spoken command and a second of silence to the microphone, then waits until the
	 * window changes or the tuner has spoken or played, and until that has ended.
	 */
	private static void say(String command) throws Exception
	{
		String before = state();
		long heard = m_speaker.length();
		String wav = new File(m_mic.getParent(), "command").getPath();
		// The player is given a base name and writes that name plus ".wav", which the conversion
		// step reads back.
		SingleFileAudioPlayer player = new SingleFileAudioPlayer(wav, AudioFileFormat.Type.WAVE);
		m_voice.setAudioPlayer(player);
		m_voice.speak(command);
		player.close();
		// Converted to raw headerless PCM at 16 kHz, 16-bit, mono, signed, big-endian, because the
		// microphone file is read as bare samples.
		AudioInputStream in = AudioSystem.getAudioInputStream(new AudioFormat(16000, 16, 1, true, true),
				AudioSystem.getAudioInputStream(new File(wav + ".wav")));
		try (FileOutputStream out = new FileOutputStream(m_mic, true))
		{
			byte[] buffer = new byte[32000];
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			// 32000 zero bytes are one second at 16000 two-byte samples. They leave a pause after
			// the words.
			out.write(new byte[32000]);
		}
		long end = System.currentTimeMillis() + 1000 * m_patience;
		// Ends at a window change, at any new speaker output, or at timeout. A timeout is no
		// failure here; the test's asserts decide.
		while (System.currentTimeMillis() < end && state().equals(before) && m_speaker.length() == heard)
		{
			Thread.sleep(100);
		}
		// Waits until the speaker file has stopped growing for a full second, so the asserts see
		// the whole sound.
		while (m_speaker.length() != heard)
		{
			heard = m_speaker.length();
			Thread.sleep(1000);
		}
	}

	private static String state()
	{
		// A concatenation of every setting that a command can change, so two equal strings mean
		// nothing changed.
		return m_gui.getSelectedInstrument() + m_gui.m_cbInstrumentNote.getSelectedItem()
				+ m_gui.m_cbNotifyInterval.getSelectedItem() + m_gui.m_chkEnableSpeech.isSelected()
				+ m_gui.m_chkNotify.isSelected() + m_gui.m_chkEnableRec.isSelected();
	}

	@Test
	public void readSpeaksTheControl() throws Exception
	{
		// Set directly because an earlier test may have left speech off.
		m_gui.toggleSpeech(true);
		long before = m_speaker.length();
		say("read instrument");
		assertTrue(m_speaker.length() > before);
	}

	@Test
	public void speechOffSilencesAllButTheInstructions() throws Exception
	{
		m_gui.toggleSpeech(true);
		say("disable speech");
		assertFalse(m_gui.m_chkEnableSpeech.isSelected());
		long before = m_speaker.length();
		// Nothing changes and nothing plays, so say returns only after the full 12-second timeout.
		say("read interval");
		assertEquals(before, m_speaker.length());
		say("read instructions");
		assertTrue(m_speaker.length() > before);
		say("enable speech");
		assertTrue(m_gui.m_chkEnableSpeech.isSelected());
	}

	@Test
	public void notifyFollowsTheVoice() throws Exception
	{
		m_gui.toggleNotify(false);
		say("enable notify");
		assertTrue(m_gui.m_chkNotify.isSelected());
		say("disable notify");
		assertFalse(m_gui.m_chkNotify.isSelected());
	}

	@Test
	public void disabledRecognitionActsOnNothingUntilTheBoxIsTicked() throws Exception
	{
		m_gui.setInterval(3);
		say("disable recognition");
		assertFalse(m_gui.m_chkEnableRec.isSelected());
		say("set interval five");
		assertEquals(3, m_gui.m_cbNotifyInterval.getSelectedItem());
		// doClick fires an action event, so actionPerformed re-enables SpeechRec. setSelected
		// alone would not.
		m_gui.m_chkEnableRec.doClick();
		say("set interval five");
		assertEquals(5, m_gui.m_cbNotifyInterval.getSelectedItem());
	}

	@Test
	public void setIntervalChoosesTheSpokenNumber() throws Exception
	{
		m_gui.setInterval(3);
		say("set interval seven");
		assertEquals(7, m_gui.m_cbNotifyInterval.getSelectedItem());
	}

	@Test
	public void instrumentIsChosenWithOrWithoutSet() throws Exception
	{
		m_gui.setInstrumentType("automatic");
		say("set instrument guitar");
		assertEquals("Guitar", m_gui.getSelectedInstrument());
		assertEquals("e 2", m_gui.m_cbInstrumentNote.getItemAt(0));
		say("instrument violin");
		assertEquals("Violin", m_gui.getSelectedInstrument());
	}

	@Test
	public void setNoteKeepsTheOctaveOrTakesThePhoneticName() throws Exception
	{
		m_gui.setInstrumentType("automatic");
		// "e 4" is MIDI 64, so b flat in the same octave is 70, "b flat 4".
		m_gui.m_cbInstrumentNote.setSelectedItem("e 4");
		say("set note b flat");
		assertEquals("b flat 4", m_gui.m_cbInstrumentNote.getSelectedItem());
		// The refill selects "e 2", octave 2, so "a" is 45, the guitar's "a 2".
		m_gui.setInstrumentType("guitar");
		say("set note a");
		assertEquals("a 2", m_gui.m_cbInstrumentNote.getSelectedItem());
	}

	@Test
	public void nextAndLastNoteStep() throws Exception
	{
		m_gui.setInstrumentType("guitar");
		// Guitar starts at "e 2" (40). Next moves to index 1, 45, "a 2".
		say("next note");
		assertEquals("a 2", m_gui.m_cbInstrumentNote.getSelectedItem());
		say("last note");
		assertEquals("e 2", m_gui.m_cbInstrumentNote.getSelectedItem());
	}

	@Test
	public void playNoteSoundsItsFrequency() throws Exception
	{
		m_gui.setInstrumentType("violin");
		m_gui.setNoteByPhonetic("a");
		long before = m_speaker.length();
		say("play note");
		// Only the bytes written during this command.
		byte[] played = new byte[(int) (m_speaker.length() - before)];
		try (RandomAccessFile in = new RandomAccessFile(m_speaker, "r"))
		{
			in.seek(before);
			in.readFully(played);
		}
		ShortBuffer samples = ByteBuffer.wrap(played).asShortBuffer();
		int crossings = 0;
		for (int i = 1; i < samples.limit(); i++)
		{
			// Counts sign changes. A sine crosses zero twice per cycle, so over limit / 16000
			// seconds the frequency is crossings * 8000 / limit. One second at 440 Hz gives about
			// 880 * 8000 / 16000 = 440.
			crossings += (samples.get(i - 1) < 0) != (samples.get(i) < 0) ? 1 : 0;
		}
		assertEquals(440, crossings * 8000.0 / samples.limit(), 5);
	}

	@Test
	public void commandOutsideTheTreeChangesNothing() throws Exception
	{
		m_gui.setInterval(3);
		String before = state();
		// "note c" fits no command, so nothing changes. The valid command after it shows that
		// recognition still works.
		say("note c");
		assertEquals(before, state());
		say("set interval four");
		assertEquals(4, m_gui.m_cbNotifyInterval.getSelectedItem());
	}
}
