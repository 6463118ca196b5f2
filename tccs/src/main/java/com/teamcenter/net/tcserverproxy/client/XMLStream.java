/*
 * Acts as an input stream whose every single-byte read returns zero, never end-of-stream.
 */
package com.teamcenter.net.tcserverproxy.client;

import java.io.IOException;
import java.io.InputStream;

public class XMLStream extends InputStream {
	
	public XMLStream()
	{
	}

	public int read() throws IOException {
		return 0;
	}

}
