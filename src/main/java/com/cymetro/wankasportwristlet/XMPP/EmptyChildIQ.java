/*
 * IQ returned by these providers; its child element XML comes back null.
 */
package com.cymetro.wankasportwristlet.XMPP;

import org.jivesoftware.smack.packet.IQ;

public class EmptyChildIQ extends IQ{
	@Override
	public CharSequence getChildElementXML() {
		
		return this.getChildXml();
		 
	}
	
	public String getChildXml(){
		return null;
		
		
	}
	
}
