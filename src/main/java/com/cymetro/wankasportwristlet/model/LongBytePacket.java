/*
 * Holds fifteen byte arrays and turns the first byte of each into a JSON array, written in the
 * order c, d, b, a, e, then f through o. toString also logs that JSON through android.util.Log at
 * error level before returning it. emptyPacketJson builds a packet from one-byte arrays, so its
 * output has fifteen entries.
 */
package com.cymetro.wankasportwristlet.model;

import android.util.Log;

import org.json.JSONArray;

public class LongBytePacket {
    byte[] a, b, c, d, e;

    byte[] f, g, h, i, j, k, l, m, n, o;


    /**
     * Every array must hold at least one byte, since toString reads index 0 of each without
     * checks.
     */
    public LongBytePacket(byte[] a, byte[] b, byte[] c, byte[] d, byte[] f, byte[] e, byte[] g, byte[] h, byte[] i, byte[] j, byte[] k, byte[] l, byte[] m, byte[] n, byte[] o) {
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;

        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }


    @Override
    public String toString() {
        // Each byte is widened to int by put, so negative bytes appear as negative numbers in the
        // JSON.
        JSONArray json1 = new JSONArray();
        json1.put(c[0]);
        json1.put(d[0]);
        json1.put(b[0]);
        json1.put(a[0]);
        json1.put(e[0]);
        json1.put(f[0]);
        json1.put(g[0]);
        json1.put(h[0]);
        json1.put(i[0]);
        json1.put(j[0]);
        json1.put(k[0]);
        json1.put(l[0]);
        json1.put(m[0]);
        json1.put(n[0]);
        json1.put(o[0]);

        Log.e("", "" + json1.toString());
        return json1.toString();
    }


    /**
     * New byte arrays are filled with zeros, so every entry of the result is 0.
     */
    public static String emptyPacketJson() {
        LongBytePacket bpJson = new LongBytePacket(new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1],
                new byte[1]
        );
        return bpJson.toString();
    }


}
