/*
 * Listens to the microphone through Sphinx and turns each recognized phrase into a call on the
 * LunarTunerGui singleton. The constructor builds a tree of keyword tables once, and
 * recognizeSpeech builds the instrument and note grammar rules from the GUI's lists, then loops
 * forever. Each pass recognizes a sentence, splits it into words and walks the tree one word per
 * level until it reaches a node that holds an action. Other threads pause or resume the loop
 * through setWait and setEnabled, which share one lock with it.
 */
package speech;

import edu.cmu.sphinx.frontend.util.Microphone;
import edu.cmu.sphinx.jsapi.JSGFGrammar;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.util.props.ConfigurationManager;
import edu.cmu.sphinx.util.props.PropertyException;

import gui.LunarTunerGui;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleGrammar;

import misc.ErrorDialog;

public class SpeechRec 
{
	/**
	 * Created when the class initializes; the constructor reads the instrument list from
	 * LunarTunerGui.getInstance(), so that singleton is reached at that moment.
	 */
	private static SpeechRec m_instance = new SpeechRec();
	
	/**
	 * Lock and monitor shared by the recognition loop and setWait/setEnabled; m_wait and m_enabled
	 * are read and written only while holding it.
	 */
	private Object m_waitObj = null;
	private boolean m_wait;
	private boolean m_enabled;
	
	private SpeechCmd m_cmdMap = null;
	/**
	 * Instrument names feed both the grammar's instrument rule and the instrument command table,
	 * so the spoken words and the dispatch keys come from one list.
	 */
	private Vector<String> m_inst = null;
	
	public SpeechRec()
	{
		m_waitObj = new Object();
		m_wait = false;
		m_enabled = true;
		
		m_cmdMap = new SpeechCmd();
		// Must run before buildCmdMap, which iterates m_inst to build the instrument table.
		m_inst = LunarTunerGui.getInstance().getInstruments();
		buildCmdMap();
	}
	
	/**
	 * Blocks the calling thread: it returns only after a configuration, loading or interrupt
	 * exception, and exits the JVM if the microphone cannot start.
	 */
	public void recognizeSpeech()
	{
		try
		{
			// Resolved relative to this class's package, so the config file must sit beside
			// SpeechRec on the classpath.
			URL url = SpeechRec.class.getResource("speechrec.config.xml");

			ConfigurationManager cm = new ConfigurationManager(url);

			Recognizer recognizer = (Recognizer) cm.lookup("recognizer");
			Microphone microphone = (Microphone) cm.lookup("microphone");
			
			recognizer.allocate();

			setupGrammar(cm);

			if (microphone.startRecording()) {

				while (true) {
					Result result = recognizer.recognize();
					
					// Waiting to talk, tuner is active or speech rec is being fiddled with
					synchronized(m_waitObj) 
					{
						// A while rather than an if re-checks both flags after every wake-up, so a
						// notify that leaves either flag blocking keeps the loop parked.
						while (m_wait || ! m_enabled) 
						{
						    System.out.println("Speech Recognition Waiting");
						    
						    m_waitObj.wait();
						    
						    // Drops audio buffered while paused so speech from that period is not
						    // recognized after resuming.
						    microphone.clear();
						    
						    System.out.println("Speech Recognition Active");
						    
						    // The utterance recognized just before the pause is discarded, so a
						    // command spoken before pausing is not run after resuming.
						    result = null;

						}
					}

					if (result != null) 
					{
						String resultText = result.getBestFinalResultNoFiller();
						System.out.println("text: " + resultText);
						

						// "set note c sharp" becomes [set, note, c, sharp]; blank text yields one
						// empty token, whose lookup fails and prints "Could not find command".
						String tokens[] = resultText.trim().split("\\s+");
						
						execCommand(tokens); 
					}
				}
			} else {
				System.out.println("Cannot start microphone.");
				recognizer.deallocate();
				System.exit(1);
			}
		} catch (PropertyException e) 
		{
			ErrorDialog.show("Problem configuring Speech Recognition: " + e);
			e.printStackTrace();
		} catch (InstantiationException e) 
		{
			ErrorDialog.show("Problem creating Speech Recognition Subsystem: " + e);
			e.printStackTrace();
		} 
		catch (InterruptedException e)
		{
		    // Thrown by m_waitObj.wait(); it ends the loop and recognition stops for good.
		    ErrorDialog.show("Speech Recognition Thread Interrupted: " + e);
		    e.printStackTrace();
		}
		catch (IOException e)
		{
		    ErrorDialog.show("Problem when loading Speech Recognition: " + e);
		    e.printStackTrace();
		}

	}
	
    /**
     * Parses the JSGF text into a rule, registers it under ruleName as public, and enables it so
     * the recognizer can match it.
     */
    private void addRule(RuleGrammar ruleGrammar, String ruleName, String jsgf) throws GrammarException 
        {
                Rule newRule = ruleGrammar.ruleForJSGF(jsgf);
                ruleGrammar.setRule(ruleName, newRule, true);
                ruleGrammar.setEnabled(ruleName, true);
        }
	
	public static SpeechRec getInstance()
	{
		return m_instance;
	}
	
	/**
	 * The loop checks the flags only after recognize returns, so a pause takes effect after the
	 * current utterance; notifyAll wakes a loop already parked so it re-reads both flags.
	 */
	public void setWait(boolean wait)
	{
	    synchronized(m_waitObj)
	    {
		m_wait = wait;
		m_waitObj.notifyAll();
	    }
	}
	
	public void setEnabled(boolean enabled)
	{
	    synchronized(m_waitObj)
	    {
		m_enabled = enabled;
		m_waitObj.notifyAll();
	    }
	}
	
	/**
	 * Must run after the recognizer is allocated and before recording starts, since the rules only
	 * take effect at commitChanges.
	 */
	private void setupGrammar(ConfigurationManager cm) 
        throws InstantiationException, PropertyException, IOException 
        {

                JSGFGrammar jsgfGrammarManager =
                        (JSGFGrammar) cm.lookup("jsgfGrammar");

                RuleGrammar ruleGrammar = jsgfGrammarManager.getRuleGrammar();
 
                /* Instrument Rule
                */
                
                String instSelect = "instrument ( automatic | ";
                // With m_inst = [Guitar, Violin] the rule text becomes "instrument ( automatic |
                // Guitar | Violin )".
                for (int i = 0; i < m_inst.size(); i ++)
                {
                	instSelect += m_inst.get(i);
                	
                	if (i < m_inst.size() - 1)
                	{
                		instSelect += " | ";
                	}
                	else
                	{
                		instSelect += " )";
                	}
                }

                // A rule that fails to parse is only printed, so setup goes on and the other rule
                // is still added.
                try {
                    addRule(ruleGrammar,
                    		"instrument", 
                            instSelect);
                } catch (GrammarException e) {
                    e.printStackTrace();
                }
                
                Vector<String> instNotes = LunarTunerGui.getInstance()
                								.getPhoneticNotes();
                // With phonetic names [X, Y] this yields "note ( C | D | E | F | G | A | B | X | Y
                // ) [ sharp | flat ];", the square brackets making the accidental optional.
                String noteSelect = "note ( C | D | E | F | G | A | B | ";
                for (int i = 0; i < instNotes.size(); i ++)
                {
                	noteSelect += instNotes.get(i);
                	
                	if (i < instNotes.size() - 1)
                	{
                		noteSelect += " | ";
                	}
                }
                noteSelect += " ) [ sharp | flat ];";
               
                
                try {
                    addRule(ruleGrammar,
                    		"note", 
                            noteSelect);
                } catch (GrammarException e) {
                    e.printStackTrace();
                }


                // Applies the new rules to the active grammar; without it the added rules are not
                // used in recognition.
                jsgfGrammarManager.commitChanges();
        }
	
	/**
	 * Entry point of the dispatch walk: looks up the first word in the root table and hands off to
	 * the recursive walk at index 0.
	 */
	private void execCommand(String[] tokens)
        {
            if ((tokens == null) || (tokens.length == 0)) 
            {
                return;
            }
        
            // Print first token and cmd map
            System.out.println("Token (0/" + tokens.length + ") " + tokens[0] + ":");
            m_cmdMap.print();
            
            execCommand(tokens, 0, m_cmdMap.get(tokens[0]));
        }
        
        /**
         * idx is the word that selected cmdMap. Trace "set note c": root gives set, set gives
         * note, note gives c; c has no action and no words remain, so "default" is looked up and
         * runs note 0. Any word with no entry yields null and stops the walk.
         */
        private void execCommand(String[] tokens, int idx, SpeechCmd cmdMap)
        {
            if (cmdMap == null)
            {
                System.out.println("Could not find command");
                return;
            }
            
            if (idx < tokens.length)
            {
                System.out.println("Token (" + idx + "/" +
                                    tokens.length + ") " + tokens[idx] + ":");
            }
            else
            {
                System.out.println("Default:");
            }
            
            cmdMap.print();

            // A node with an action ends the walk even if words remain, so "set note d sharp"
            // plays d and ignores "sharp".
            if (cmdMap.getExec() != null)
            {
                // Last element in this branch, execute cmd
                cmdMap.getExec().exec();
                return;
            }
            
            if (idx + 1 < tokens.length)
            {
                execCommand(tokens, idx + 1, cmdMap.get(tokens[idx + 1]));
            }
            else
            {
                // Run default.
                execCommand(tokens, idx + 1, cmdMap.get("default"));
            }
        }
	
	
	/**
	 * Keys are lowercase, and lookups are case-sensitive Hashtable gets, so a recognized word
	 * dispatches only if it arrives in lowercase.
	 */
	private void buildCmdMap()
	{
		// Supported Input Grammar:
		// (read|set|play|enable|disable|next|last) <sub command>	OR
		// instrument <instrument name>
	
		SpeechCmd readCmd = new SpeechCmd();
		readCmd.put("instrument", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().speakCbInstrumentType();
					}
				}));
		
		readCmd.put("note", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().speakCbInstrumentNote();
					}
				}));
		
		readCmd.put("interval", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().speakCbNotifyInterval();
					}
				}));

		readCmd.put("instructions", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance()
					    		.speakTxtInstructions(true);
					}
				}));
		
		readCmd.put("speech", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().speakChkEnableSpeech();
					}
				}));
		
		readCmd.put("recognition", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().speakChkEnableRec();
					}
				}));
		
		SpeechCmd enableCmd = new SpeechCmd();
		enableCmd.put("speech", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().toggleSpeech(true);
					}
				}));
		enableCmd.put("notify", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().toggleNotify(true);
					}
				}));

		SpeechCmd disableCmd = new SpeechCmd();
		disableCmd.put("speech", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().toggleSpeech(false);
					}
				}));
		disableCmd.put("notify", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().toggleNotify(false);
					}
				}));
		disableCmd.put("recognition", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().toggleRec(false);
					}
				}));
		
		SpeechCmd intervalCmd = new SpeechCmd();
	        // Spoken number words map to the integer interval passed to setInterval; only three
	        // through ten are accepted.
	        intervalCmd.put("three", new SpeechCmd(new SpeechCmdIntervalExec(3)));
	        intervalCmd.put("four", new SpeechCmd(new SpeechCmdIntervalExec(4)));
	        intervalCmd.put("five", new SpeechCmd(new SpeechCmdIntervalExec(5)));
	        intervalCmd.put("six", new SpeechCmd(new SpeechCmdIntervalExec(6)));
	        intervalCmd.put("seven", new SpeechCmd(new SpeechCmdIntervalExec(7)));
	        intervalCmd.put("eight", new SpeechCmd(new SpeechCmdIntervalExec(8)));
	        intervalCmd.put("nine", new SpeechCmd(new SpeechCmdIntervalExec(9)));
	        intervalCmd.put("ten", new SpeechCmd(new SpeechCmdIntervalExec(10)));
                
                /**
                 * Instrument Command
                 * Executes LunarTunerGui.setInstrumentType(<instrument>)
                 */
                SpeechCmd instrumentCmd = new SpeechCmd();
                // Names are lowercased to match the table's key convention; the same table is
                // reachable both as "set instrument" and as the top-level "instrument".
                for (int i = 0; i < m_inst.size(); i ++)
                {
                    String name = m_inst.get(i).toLowerCase();
                    SpeechCmdExec exec = new SpeechCmdInstrumentExec(name); 
                    instrumentCmd.put(name, new SpeechCmd(exec));
                }
		
		/**
		 * Note Command
		 * Executes LunarTunerGui.setNote(<note>) or setNoteByPhonetic(<phonetic>)
		 */
		SpeechCmd noteCmdC = new SpeechCmd();
		// Note numbers count semitones up from C, e.g. c sharp 1, e flat 3, f sharp 6, a flat 8, b
		// flat 10; each natural accepts only the one accidental listed, so "c flat" finds no
		// entry.
		noteCmdC.put("default", new SpeechCmd(new SpeechCmdNoteExec(0, "c")));
		noteCmdC.put("sharp", new SpeechCmd(new SpeechCmdNoteExec(1, "c sharp")));
		
		SpeechCmd noteCmdE = new SpeechCmd();
		noteCmdE.put("default", new SpeechCmd(new SpeechCmdNoteExec(4, "e")));
		noteCmdE.put("flat", new SpeechCmd(new SpeechCmdNoteExec(3, "e flat")));
		
		
		SpeechCmd noteCmdF = new SpeechCmd();
		noteCmdF.put("default", new SpeechCmd(new SpeechCmdNoteExec(5, "F")));
		noteCmdF.put("sharp", new SpeechCmd(new SpeechCmdNoteExec(6, "f sharp")));
		
		SpeechCmd noteCmdA = new SpeechCmd();
		noteCmdA.put("default", new SpeechCmd(new SpeechCmdNoteExec(9, "a")));
		noteCmdA.put("flat", new SpeechCmd(new SpeechCmdNoteExec(8, "a flat")));
		
		SpeechCmd noteCmdB = new SpeechCmd();
		noteCmdB.put("default", new SpeechCmd(new SpeechCmdNoteExec(11, "b")));
		noteCmdB.put("flat", new SpeechCmd(new SpeechCmdNoteExec(10, "b flat")));
		
		
		SpeechCmd noteCmd = new SpeechCmd();
		// d and g are leaves with actions, so any accidental spoken after them is ignored; the
		// other letters lead to tables needing "default" or an accidental.
		noteCmd.put("c", noteCmdC);
		noteCmd.put("d", new SpeechCmd(new SpeechCmdNoteExec(2, "d")));
		noteCmd.put("e", noteCmdE);
		noteCmd.put("f", noteCmdF);
		noteCmd.put("g", new SpeechCmd(new SpeechCmdNoteExec(7, "g")));
		noteCmd.put("a", noteCmdA);
		noteCmd.put("b", noteCmdB);
		
		SpeechCmd noteTransNextCmd = new SpeechCmd();
		noteTransNextCmd.put("note", new SpeechCmd(new SpeechCmdExec()
		{
		    public void exec()
		    {
			LunarTunerGui.getInstance().setNextNote();
		    }
		}));
		
		SpeechCmd noteTransPrevCmd = new SpeechCmd();
		noteTransPrevCmd.put("note", new SpeechCmd(new SpeechCmdExec()
                {
                    public void exec()
                    {
                        LunarTunerGui.getInstance().setPrevNote();
                    }
                }));
		
		SpeechCmd setCmd = new SpeechCmd();
		setCmd.put("interval", intervalCmd);
		setCmd.put("instrument", instrumentCmd);
		setCmd.put("note", noteCmd);
		
		SpeechCmd playCmd = new SpeechCmd();
		playCmd.put("note", new SpeechCmd(new SpeechCmdExec()
				{
					public void exec() 
					{
					    LunarTunerGui.getInstance().playNote();
					}
				}));
		
		m_cmdMap.put("read", readCmd);
		m_cmdMap.put("set", setCmd);
		m_cmdMap.put("play", playCmd);
		
		m_cmdMap.put("enable", enableCmd);
		m_cmdMap.put("disable", disableCmd);
		
		m_cmdMap.put("next", noteTransNextCmd);
		// "last" steps to the previous note, pairing with "next".
		m_cmdMap.put("last", noteTransPrevCmd);
		m_cmdMap.put("instrument", instrumentCmd);
		
	}
	
	/**
	 * One node of the command tree: child nodes keyed by spoken word, plus an optional action. The
	 * walk treats any node with an action as a leaf, whatever children it has.
	 */
	private static class SpeechCmd
	extends Hashtable<String, SpeechCmd>
	{
		private SpeechCmdExec m_exec = null;
		private int m_data;

		public SpeechCmd()
		{
		
		}
		
		public SpeechCmd(SpeechCmdExec exec)
		{
			m_exec = exec;
		}
		
		public SpeechCmdExec getExec()
		{
			return m_exec;
		}
		
		/**
		 * Debug listing of this node's keys and whether each child carries an action; called at
		 * every step of the walk.
		 */
		public void print()
		{
            Set<String> keys = keySet();
            Iterator<String> i = keys.iterator();
            
            System.out.println("SpeechCmd: " + keys.size() + " commands");
            
            while (i.hasNext())
            {
                String name = i.next();
                SpeechCmd cmd = get(name);
                
                System.out.println("Cmd: " + name + " " + (cmd.getExec() != null));
            }
		}
	}
	
	/**
	 * Action run at a tree leaf; subclasses keep their argument as an Object via setData and cast
	 * it back in exec, so the stored type must match the cast.
	 */
	private static abstract class SpeechCmdExec
        {
                Object m_data;
                
	        public abstract void exec();
	        
	        public void setData(Object data)
	        {
	            m_data = data;
	        }
	        
	        public Object getData()
	        {
	            return m_data;
	        }
	}
        
        private static class SpeechCmdIntervalExec 
        extends SpeechCmdExec
        {
                private String m_phonetic;

                public SpeechCmdIntervalExec(int interval)
                {
                    // The int is autoboxed to Integer, matching the (Integer) cast in exec.
                    setData(interval);
                }
                
                public void exec()
                {
                    LunarTunerGui.getInstance().setInterval((Integer) getData());
                }
        }
        
        private static class SpeechCmdInstrumentExec 
        extends SpeechCmdExec
        {
            public SpeechCmdInstrumentExec(String instrument)
            {
                setData(instrument);
            }
            
            public void exec()
            {
                // Receives the lowercased name built in buildCmdMap, not the name as the GUI
                // listed it.
                LunarTunerGui.getInstance().setInstrumentType((String) getData());
            }
        }
	
	private static class SpeechCmdNoteExec 
	extends SpeechCmdExec
	{
		private String m_phonetic;

		public SpeechCmdNoteExec(int note, String phonetic)
		{
		    setData(note);
		    m_phonetic = phonetic;
		}
		
		/**
		 * When the selected instrument is "Automatic" (any case), the semitone number chooses the
		 * note; otherwise the phonetic text is passed so the GUI can resolve it.
		 */
		public void exec()
		{
		    if (LunarTunerGui.getInstance().getSelectedInstrument().equalsIgnoreCase("Automatic"))
		    {
	            LunarTunerGui.getInstance().setNote((Integer) getData());
		    }
		    else
		    {
		        LunarTunerGui.getInstance().setNoteByPhonetic(m_phonetic);
		    }
		}
	}
}
