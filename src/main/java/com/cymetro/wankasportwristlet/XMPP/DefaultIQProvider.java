/*
 * Smack IQ provider that returns a new EmptyChildIQ for each IQ without reading or moving the
 * parser.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DefaultIQProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		
		return new EmptyChildIQ();
	}

}
