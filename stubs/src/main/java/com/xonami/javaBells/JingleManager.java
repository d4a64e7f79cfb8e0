package com.xonami.javaBells;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQProvider;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * Stand-in: lets Smack parse Jingle requests into JingleIQs.
 */
public class JingleManager {
	public static void enableJingle() {
		ProviderManager.getInstance().addIQProvider("jingle", JingleIQ.NAMESPACE,
				new JingleIQProvider());
	}
}
