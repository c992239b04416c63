/*
 * Holds one endpoint's business-service name, URI and inbound flag as a plain mutable bean without
 * any validation.
 */
package com.dorratra.powerpack.alsb.tracer;

public class EndpointCache {
private String Bsname;

private String uri;

private boolean inbound;

public String getBsname() {
	return Bsname;
}

public void setBsname(String bsname) {
	this.Bsname = bsname;
}

public String getUri() {
	return uri;
}

public void setUri(String url) {
	this.uri = url;
}

public boolean isInbound() {
	return inbound;
}

public void setInbound(boolean inbound) {
	this.inbound = inbound;
}
}
