// Stand-in for Volley's AuthFailureError: named only in throws clauses of the request methods.
package com.android.volley;

public class AuthFailureError extends VolleyError {
}
