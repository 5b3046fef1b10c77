/*
 * Smack IQ provider that steps through parser events until the closing query tag, reading any type
 * element's text as an int, and returns an EmptyChildIQ.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BasicResponseProvider implements IQProvider{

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
							// Non-numeric text, including whitespace after </type>, throws here;
							// the catch below ends the loop early.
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
            // Errors are printed only, so an EmptyChildIQ is returned even on failure.
            e.printStackTrace();
        }

		return new EmptyChildIQ(); //注意他的返回值是空的
		
	}

}
