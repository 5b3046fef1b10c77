/*
 * Holds six byte arrays and writes the first byte of each as a JSON array in the order c, d, b, a,
 * e, adding f only when App.isPartnerBrand() is true. emptyPacketJson builds one from one-byte
 * arrays.
 */
package com.cymetro.wankasportwristlet.model;

import com.cymetro.wankasportwristlet.App;

import org.json.JSONArray;

public class BytePacket {
    byte[] a, b, c, d, e, f;


    public BytePacket(byte[] a, byte[] b, byte[] c, byte[] d, byte[] e, byte[] f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }


    @Override
    public String toString() {
        // Each array must hold at least one byte, because index 0 is read without checks; bytes
        // are widened to int, so negative bytes stay negative in the JSON.
        JSONArray json1 = new JSONArray();
        json1.put(c[0]);
        json1.put(d[0]);
        json1.put(b[0]);
        json1.put(a[0]);
        json1.put(e[0]);
        if (App.isPartnerBrand()) {
            json1.put(f[0]);
        }
        return json1.toString();
    }


    public static String emptyPacketJson() {
        BytePacket bpJson = new BytePacket(new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1]);
        return bpJson.toString();
    }

}
