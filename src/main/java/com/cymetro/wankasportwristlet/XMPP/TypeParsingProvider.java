/*
 * Smack IQ provider that walks events to the closing query tag, parsing a trimmed type element's
 * text as an int, and returns an EmptyChildIQ; bad numbers are tolerated but parser errors
 * propagate.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class TypeParsingProvider implements IQProvider{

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
							// A non-numeric type leaves type at -1 and parsing continues to the
							// closing query tag.
							try {
								// Trimming lets padded text such as " 2 " parse as 2;
								// whitespace-only text trims to empty and falls to -1.
								type = Integer.parseInt(text.trim());
							} catch (NumberFormatException nfe) {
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
            e.printStackTrace();
            // Other exceptions, such as parser errors, are printed and rethrown wrapped, so no IQ
            // is returned.
            throw new IllegalStateException(e);
        }

		return new EmptyChildIQ(); //注意他的返回值是空的
	}

}
