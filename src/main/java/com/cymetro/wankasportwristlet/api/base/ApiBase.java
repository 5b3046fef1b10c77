/*
 * Has no members; it serves only as the superclass of ApiRequest.
 */
package com.cymetro.wankasportwristlet.api.base;

public class ApiBase {
}
