/*
 * While enabled, adds a XEP-0115 caps element to each outgoing presence; unlike Smack's manager,
 * it hashes a single identity with the fixed category client, includes no extended forms and keeps
 * no ver-to-disco cache.
 */
package org.jivesoftware.smackx.entitycaps;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

/**
 * Stand-in for the entity capabilities manager (XEP-0115) that Smack 3.2.1 lacks: while enabled,
 * every presence the connection sends carries a caps element whose ver hashes the client's disco
 * identity and features.
 */
public class EntityCapsManager implements PacketInterceptor {
	private static final String NAMESPACE = "http://jabber.org/protocol/caps";
	private static final Map<Connection, EntityCapsManager> instances = new WeakHashMap<Connection, EntityCapsManager>();

	private final Connection connection;
	private boolean enabled;

	private EntityCapsManager(Connection connection) {
		this.connection = connection;
		connection.addPacketInterceptor(this, new PacketTypeFilter(Presence.class));
	}

	public static synchronized EntityCapsManager getInstanceFor(Connection connection) {
		EntityCapsManager manager = instances.get(connection);
		if (manager == null) {
			manager = new EntityCapsManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	public void enableEntityCaps() {
		enabled = true;
	}

	public void disableEntityCaps() {
		enabled = false;
	}

	public void interceptPacket(Packet packet) {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
		if (!enabled || sdm == null) {
			return;
		}
		List<String> features = new ArrayList<String>();
		for (Iterator<String> it = sdm.getFeatures(); it.hasNext();) {
			String feature = it.next();
			if (!features.contains(feature)) {
				features.add(feature);
			}
		}
		Collections.sort(features);
		StringBuilder s = new StringBuilder("client/" + sdm.getIdentityType() + "//" + sdm.getIdentityName() + "<");
		for (String feature : features) {
			s.append(feature).append('<');
		}
		try {
			final String ver = Base64.encodeBytes(MessageDigest.getInstance("SHA-1").digest(s.toString().getBytes("UTF-8")));
			packet.addExtension(new CapsExtension(ver));
		} catch (Exception e) {
			// no caps element without SHA-1
		}
	}

	private static class CapsExtension implements PacketExtension {
		private final String ver;

		CapsExtension(String ver) {
			this.ver = ver;
		}

		public String getElementName() {
			return "c";
		}

		public String getNamespace() {
			return NAMESPACE;
		}

		public String toXML() {
			return "<c xmlns=\"" + NAMESPACE + "\" hash=\"sha-1\" node=\"http://www.igniterealtime.org/projects/smack/\" ver=\"" + ver + "\"/>";
		}
	}
}
