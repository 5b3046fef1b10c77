/*
 * Smack IQ provider that walks events to the closing query tag, reading a type element's text as
 * an int, and returns an EmptyChildIQ.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 只要求解析typecode
 * 
 *
 */
public class TypeValueProvider implements IQProvider{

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
						
						if ( last_tag.equals("type") ) {
							try {
								// Without a trim, " 2 " or whitespace after </type> fails and sets
								// -1, and parsing continues.
								type = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								type = -1;
							}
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
            // Other exceptions are wrapped and rethrown without being printed here.
            throw new RuntimeException(e);
        }

		
		return new EmptyChildIQ(); //注意他的返回值是空的
	}

}
