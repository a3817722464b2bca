/*
 * Holds the current user in one eagerly created, process-wide instance; each call to setClient
 * rebuilds the User from the given JSON.
 */
package com.telvenex.sockets;

import com.telvenex.auth.vo.User;

import org.json.JSONObject;

/*
* A singleton class responsible for holding client info
* */
public class SocketClient
{
    private static SocketClient ourInstance = new SocketClient();
    private User client;

    public static SocketClient getInstance() {
        return ourInstance;
    }

    private SocketClient() {
    }

    public void setClient(JSONObject jsonObject)
    {
        client = new User(jsonObject);
    }

    /**
     * Returns null until setClient has run.
     */
    public User getClient()
    {
        return client;
    }
}
