// Stand-in for the JSR-120 (Wireless Messaging API) type that CodeChecker calls; no registry
// serves the API. Only the called members are declared. No SMS service exists here, so nothing
// implements it and Connector.open("sms://...") fails.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
