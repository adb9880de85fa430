package io.obrifen.doc.collab.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a lazy struct write: the struct count and client of the open section, and the
 * sections already closed.
 */
public class LazyStructWriter {
    private int _currClient = 0;
    private int _written = 0;
    private final UpdateEncoder _encoder;
    private final List<ClientStruct> _clientStructs = new ArrayList<>();

    public LazyStructWriter(UpdateEncoder encoder) {
        _encoder = encoder;
    }

    public int getCurrClient() {
        return _currClient;
    }

    public void setCurrClient(int currClient) {
        _currClient = currClient;
    }

    public int getWritten() {
        return _written;
    }

    public void setWritten(int written) {
        _written = written;
    }

    public UpdateEncoder getEncoder() {
        return _encoder;
    }

    public List<ClientStruct> getClientStructs() {
        return _clientStructs;
    }
}
