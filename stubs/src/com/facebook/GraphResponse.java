// Stand-in for the Facebook SDK's GraphResponse: handed to the callback beside the answer of a stand-in Graph request.
package com.facebook;

public class GraphResponse {
}
