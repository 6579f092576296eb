/*
 * Stand-in for Sphinx-4 1.0beta's JSAPI grammar, which no registry serves. It holds the served
 * Sphinx-4 JSGF grammar that the recognizer's linguist uses and offers its rules as a JSAPI
 * RuleGrammar, of which only the members that the tuner calls do work.
 */
package edu.cmu.sphinx.jsapi;

import edu.cmu.sphinx.jsgf.JSGFGrammarException;
import edu.cmu.sphinx.jsgf.JSGFGrammarParseException;
import edu.cmu.sphinx.jsgf.parser.JSGFParser;
import edu.cmu.sphinx.jsgf.rule.JSGFRule;
import edu.cmu.sphinx.util.props.Configurable;
import edu.cmu.sphinx.util.props.PropertyException;
import edu.cmu.sphinx.util.props.PropertySheet;
import edu.cmu.sphinx.util.props.S4Component;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleGrammar;

public class JSGFGrammar
implements Configurable, InvocationHandler
{
	@S4Component(type = edu.cmu.sphinx.jsgf.JSGFGrammar.class)
	public static final String PROP_GRAMMAR = "grammar";

	private edu.cmu.sphinx.jsgf.JSGFGrammar m_grammar = null;

	public void newProperties(PropertySheet ps) throws PropertyException
	{
		m_grammar = (edu.cmu.sphinx.jsgf.JSGFGrammar) ps.getComponent(PROP_GRAMMAR);
	}

	public RuleGrammar getRuleGrammar()
	{
		return (RuleGrammar) Proxy.newProxyInstance(RuleGrammar.class.getClassLoader(),
				new Class<?>[] { RuleGrammar.class }, this);
	}

	public void commitChanges() throws IOException
	{
		try
		{
			m_grammar.commitChanges();
		}
		catch (JSGFGrammarParseException | JSGFGrammarException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Only ruleForJSGF, setRule and setEnabled with a rule name and a flag do any work here. Every
	 * other RuleGrammar method, including the other setEnabled forms, throws
	 * UnsupportedOperationException, whereas the library's grammar implements them.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws GrammarException
	{
		switch (method.getName())
		{
		case "ruleForJSGF":
			// The served dictionary holds lower-case words only.
			JSGFRule rule = JSGFParser.ruleForJSGF(((String) args[0]).toLowerCase());
			if (rule == null)
			{
				throw new GrammarException("Cannot parse rule: " + args[0]);
			}
			return new HeldRule(rule);
		case "setRule":
			m_grammar.getRuleGrammar().setRule((String) args[0], ((HeldRule) args[1]).m_rule,
					(Boolean) args[2]);
			return null;
		case "setEnabled":
			if (args.length == 2 && args[0] instanceof String)
			{
				m_grammar.getRuleGrammar().setEnabled((String) args[0], (Boolean) args[1]);
				return null;
			}
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}

	private static class HeldRule
	extends Rule
	{
		private JSGFRule m_rule;

		public HeldRule(JSGFRule rule)
		{
			m_rule = rule;
		}

		public Rule copy()
		{
			return new HeldRule(m_rule);
		}

		public String toString()
		{
			return m_rule.toString();
		}
	}
}
