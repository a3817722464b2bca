package com.telvenex.sockets;

import com.github.nkzawa.emitter.Emitter;

public interface ISocketListeners
{
    // To subscribe to socket after connecting
    public Emitter.Listener onSubscribe();
}
