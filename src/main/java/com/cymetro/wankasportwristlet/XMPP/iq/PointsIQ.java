/*
 * Outgoing SET IQ in the user point namespace whose query carries one type child; the no-argument
 * constructor sets neither.
 */
package com.cymetro.wankasportwristlet.XMPP.iq;

public class PointsIQ extends CustomIQ {

    public PointsIQ() {
        super();
    }

    public PointsIQ(String type) {
        super();
        setType(Type.SET);
        setNamespace("com.lvtech.userpoint");
        setChildText("type", type);
    }

    @Override
    public CharSequence getChildElementXML() {
        return this.queryElement.asXML();
    }
}
