package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the com.lvtech.exLogInfo reply like the other status replies and keeps the last one for the
 * logged-in account; clear() forgets it when the account is deleted or logged out.
 */
public class ExLogInfoIQProvider extends ResponseStatusProvider {

	private static IQ lastReply;

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		IQ reply = super.parseIQ(parser);
		synchronized (ExLogInfoIQProvider.class) {
			lastReply = reply;
		}
		return reply;
	}

	public static synchronized void clear() {
		lastReply = null;
	}
}
