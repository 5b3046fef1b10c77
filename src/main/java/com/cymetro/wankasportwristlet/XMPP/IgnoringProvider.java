/*
 * Smack IQ provider that advances the parser to the closing query tag, keeping only the latest
 * text, and returns an EmptyChildIQ, so the reply's content is consumed with no other effect.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 忽略不需要的返回包
 * 
 *
 */
public class IgnoringProvider implements IQProvider{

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
            // Parser errors are printed and the loop stops where the error occurred; an
            // EmptyChildIQ is still returned.
            e.printStackTrace();
        }
		
		return new EmptyChildIQ(); //注意他的返回值是空的
	}

}
