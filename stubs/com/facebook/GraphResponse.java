// Stand-in for the Facebook SDK's GraphResponse (facebook-core), a sign-in service not rebuilt here.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
