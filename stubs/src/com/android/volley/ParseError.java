// Stand-in for Volley's ParseError: a reply that could not be parsed.
package com.android.volley;

public class ParseError extends VolleyError {

    public ParseError() {
    }

    public ParseError(Throwable cause) {
        super(cause);
    }
}
