/*
 * Stand-in for a sound card, for machines without audio. Only while the system property
 * microphone.file is set, it offers one mixer: its microphone hears that file as raw audio in the
 * format that the line is opened with, at real-time pace, silence while nothing new is there; its
 * speaker appends what is played to the file named by speaker.file, if set, at real-time pace.
 */
package sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileSoundCard
extends MixerProvider
implements InvocationHandler
{
	private static final Mixer.Info INFO = new Mixer.Info("File sound card", "tuner",
			"Microphone and speaker on files", "1.0") {};

	// A real line sends its events from a thread of its own, and in order.
	private static final Timer EVENTS = new Timer(true);

	private Mixer m_mixer = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(),
			new Class<?>[] { Mixer.class }, this);

	public Mixer.Info[] getMixerInfo()
	{
		return System.getProperty("microphone.file") == null ? new Mixer.Info[0]
				: new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != INFO)
		{
			throw new IllegalArgumentException("No such mixer: " + info);
		}
		return m_mixer;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		switch (method.getName())
		{
		case "getMixerInfo":
			return INFO;
		case "getMaxLines":
			return AudioSystem.NOT_SPECIFIED;
		case "isLineSupported":
			return supports((Line.Info) args[0]);
		case "getLine":
			if (! supports((Line.Info) args[0]))
			{
				throw new IllegalArgumentException("No such line: " + args[0]);
			}
			return new FileLine(((Line.Info) args[0]).getLineClass());
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}

	private boolean supports(Line.Info info)
	{
		return info.getLineClass() == TargetDataLine.class || info.getLineClass() == SourceDataLine.class;
	}

	private static class FileLine
	implements TargetDataLine, SourceDataLine
	{
		private Class<?> m_type;
		private AudioFormat m_format = null;
		private int m_bufferSize;
		private boolean m_open = false;
		private boolean m_running = false;
		private long m_frames = 0;
		private long m_startNanos;
		private long m_readPos = 0;
		private Vector<LineListener> m_listeners = new Vector<LineListener>();

		public FileLine(Class<?> type)
		{
			m_type = type;
		}

		public void open(AudioFormat format, int bufferSize)
		{
			m_format = format;
			m_bufferSize = bufferSize;
			m_open = true;
			send(LineEvent.Type.OPEN);
		}

		public void open(AudioFormat format)
		{
			open(format, (int) format.getFrameRate() * format.getFrameSize() / 2);
		}

		public void open()
		{
			open(new AudioFormat(16000, 16, 1, true, true));
		}

		public void close()
		{
			stop();
			m_open = false;
			send(LineEvent.Type.CLOSE);
		}

		public void start()
		{
			m_startNanos = System.nanoTime() - getMicrosecondPosition() * 1000;
			m_running = true;
			send(LineEvent.Type.START);
		}

		public void stop()
		{
			if (m_running)
			{
				m_running = false;
				send(LineEvent.Type.STOP);
			}
		}

		public int read(byte[] b, int off, int len)
		{
			len -= len % m_format.getFrameSize();
			pace(len);
			int got = 0;
			try (RandomAccessFile in = new RandomAccessFile(System.getProperty("microphone.file"), "r"))
			{
				in.seek(m_readPos);
				got = Math.max(0, in.read(b, off, len));
			}
			catch (IOException e)
			{
				// No file yet: silence.
			}
			m_readPos += got;
			Arrays.fill(b, off + got, off + len, (byte) 0);
			return len;
		}

		public int write(byte[] b, int off, int len)
		{
			len -= len % m_format.getFrameSize();
			String speaker = System.getProperty("speaker.file");
			if (speaker != null)
			{
				try (FileOutputStream out = new FileOutputStream(speaker, true))
				{
					out.write(b, off, len);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			pace(len);
			return len;
		}

		// Waits until the frames handed on so far would have been heard or played.
		private void pace(int len)
		{
			m_frames += len / m_format.getFrameSize();
			long wait = m_startNanos + (long) (m_frames * 1e9 / m_format.getFrameRate()) - System.nanoTime();
			try
			{
				Thread.sleep(Math.max(0, wait / 1000000));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}

		private void send(LineEvent.Type type)
		{
			final LineEvent event = new LineEvent(this, type, m_frames);
			final Vector<LineListener> listeners = new Vector<LineListener>(m_listeners);
			EVENTS.schedule(new TimerTask()
			{
				public void run()
				{
					for (LineListener listener : listeners)
					{
						listener.update(event);
					}
				}
			}, 0);
		}

		/**
		 * Returns at once here, whereas a real SourceDataLine blocks until its queued data has
		 * played. This line paces inside write instead.
		 */
		public void drain()
		{
		}

		/**
		 * Discards nothing here, since no data is ever queued, whereas a real line drops its
		 * buffered data.
		 */
		public void flush()
		{
		}

		public boolean isRunning()
		{
			return m_running;
		}

		public boolean isActive()
		{
			// Mirrors isRunning here. On a real line it is true only while data is actually
			// moving.
			return m_running;
		}

		public boolean isOpen()
		{
			return m_open;
		}

		public AudioFormat getFormat()
		{
			return m_format;
		}

		public int getBufferSize()
		{
			return m_bufferSize;
		}

		public int available()
		{
			// Fixed here: the whole buffer for a speaker and 0 for a microphone. A real line
			// reports how many bytes it can take or give without blocking.
			return m_type == SourceDataLine.class ? m_bufferSize : 0;
		}

		public int getFramePosition()
		{
			return (int) m_frames;
		}

		public long getLongFramePosition()
		{
			return m_frames;
		}

		public long getMicrosecondPosition()
		{
			return m_format == null ? 0 : (long) (m_frames * 1e6 / m_format.getFrameRate());
		}

		public float getLevel()
		{
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo()
		{
			return new DataLine.Info(m_type, m_format);
		}

		public Control[] getControls()
		{
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control)
		{
			return false;
		}

		public Control getControl(Control.Type control)
		{
			throw new IllegalArgumentException("No controls");
		}

		public void addLineListener(LineListener listener)
		{
			m_listeners.add(listener);
		}

		public void removeLineListener(LineListener listener)
		{
			m_listeners.remove(listener);
		}
	}
}
