/*
 * Wraps an HttpState fetched once from HttpStateInstance during construction and returns that
 * stored reference from getHttpState.
 */
package com.teamcenter.net.tcserverproxy.http;

import com.teamcenter.net.auth.tccs.HttpStateInstance;

import org.apache.commons.httpclient.HttpState;

public class TCCSUserSession {

    HttpState userstate = null;

    public TCCSUserSession() {  
         userstate =  HttpStateInstance.getState();
    }

    public HttpState getHttpState()
    {   	 
    	return userstate;
    }

}
