// Stand-in for the com.bytedance.http client (not served): one request in flight, as its listeners
// see it.
package com.bytedance.http;

public interface Call {
}
