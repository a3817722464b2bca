/*
 * Declares a request contract: get takes a URL, and post takes a URL with a JSON body.
 */
package com.telvenex.services;

import org.json.JSONObject;

public interface IHTTPService
{
    public void get(String url);
    public void post(String url, JSONObject data);
}
