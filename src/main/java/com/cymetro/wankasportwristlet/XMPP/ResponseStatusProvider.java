/*
 * Smack IQ provider that walks events to the closing query tag, reading a type element's text as
 * an int and testing later response text against type 0, and returns an EmptyChildIQ.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ResponseStatusProvider implements IQProvider{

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
						
						
						// The type branch comes first, so the type 0 test only sees a type element
						// that appeared earlier in the reply.
						if ( last_tag.equals("type") ) {
							type = Integer.parseInt(text);
						}
						else if ( last_tag.equals("response")){
							if ( type == 0 ) {
								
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
        }

		return new EmptyChildIQ(); //注意他的返回值是空的
		
	}

}
