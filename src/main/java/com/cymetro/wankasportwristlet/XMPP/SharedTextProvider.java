/*
 * Smack IQ provider that advances the parser to the closing query tag, holding only the most
 * recent text, and returns an EmptyChildIQ.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SharedTextProvider implements IQProvider{
	
	/**
	 * Public static string, starting empty and shared across instances; parseIQ does not assign
	 * it.
	 */
	public static String pendingText = "";
	

	@Override
	public IQ parseIQ(XmlPullParser parser) {

		int eventType;
		String text = "";

		try
		{
			eventType = parser.getEventType();

			while (true)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						
						if ( tagName.equals("response") ){
							
						} else {
							
						}
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						
						break;
				}
				if (eventType == XmlPullParser.END_TAG
						&& "query".equals(parser.getName())) {
					break;
				}
				eventType = parser.next();
			}
		}catch (Exception e) {
            // Errors stop the loop early but are not rethrown.
            e.printStackTrace();
        }

		return new EmptyChildIQ(); //注意他的返回值是空的
	}

}
