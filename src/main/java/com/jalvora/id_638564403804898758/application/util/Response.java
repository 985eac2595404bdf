/*
 * Holds one request's outcome, a status code and result text set separately; while unset, the code
 * reads 0 and the result null.
 */
package com.jalvora.id_638564403804898758.application.util;

public class Response {

    private int responseCode;
    private String result;

    public String getResult() {
        return result;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
