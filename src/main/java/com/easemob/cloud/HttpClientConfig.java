/*
 * Holds a fixed user-server domain id exposed through one static getter.
 */
package com.easemob.cloud;

public class HttpClientConfig {

	private static final String EASEMOB_USERSERVER_DOMAIN_ID = "easemob.com";


	public static String getEaseMobUserServerDomainId() {
		return EASEMOB_USERSERVER_DOMAIN_ID;
	}
}
