// Stand-in for the JSR-120 (Wireless Messaging API) type that CodeChecker calls; no registry
// serves the API. Only the called members are declared.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
