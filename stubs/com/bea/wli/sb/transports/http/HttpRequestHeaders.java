// Stand-in for the HTTP transport's outbound request headers.
package com.bea.wli.sb.transports.http;

import com.bea.wli.sb.transports.RequestHeadersImpl;

public class HttpRequestHeaders extends RequestHeadersImpl
{
}
