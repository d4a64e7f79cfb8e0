package com.easemob.chat;

import com.xonami.javaBells.IceAgent;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.ContentPacketExtension;
import net.java.sip.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

/**
 * Stand-in for the audio device, which is not rebuilt: it opens no microphone or speaker. It names
 * the media of a call (audio) and describes them, with the ICE agent's candidates, in the contents
 * of a Jingle request.
 */
class EMJingleStreamManager {
	private final ContentPacketExtension.CreatorEnum creator;

	EMJingleStreamManager(ContentPacketExtension.CreatorEnum creator) {
		this.creator = creator;
	}

	List<String> getMediaNames() {
		return Collections.singletonList("audio");
	}

	void addContents(JingleIQ jiq, IceAgent iceAgent) {
		for (String name : getMediaNames()) {
			ContentPacketExtension content = new ContentPacketExtension(creator, name);
			for (InetSocketAddress address : iceAgent.getCandidates(name))
				content.addCandidate(address);
			jiq.addContent(content);
		}
	}
}
