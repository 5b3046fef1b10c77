/*
 * Smack IQ provider that walks parser events to the closing query tag, reading any type element's
 * text as an int, and then returns null rather than an IQ.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class NullResultProvider implements IQProvider{

	@Override
	public IQ parseIQ(XmlPullParser parser) {
		
		
		int eventType;
		int type=-1;
		String text = "", last_tag = "";
		
		try
		{
			eventType = parser.getEventType();
			
			while (true)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						last_tag = parser.getName();
						
						
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						
						
						if ( last_tag.equals("response") ) {
							
						}else if ( last_tag.equals("type") ) {
							// A non-numeric type throws, and the catch ends the loop before the
							// query end tag.
							type = Integer.parseInt(text);

						}
						
						break;
				}
				if (eventType == XmlPullParser.END_TAG
						&& "query".equals(parser.getName())) {
					break;
				}
				eventType = parser.next();
			}
		}catch (Exception e) {
            e.printStackTrace();
        }

		// Reached both on success and after a caught exception.
		return null;
		
	}

}
