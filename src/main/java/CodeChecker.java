import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase check: sends the code by SMS to the short number. The purchase counts as paid only
 * when the message has been sent.
 */
public final class CodeChecker {
    public static boolean check(String code, String shortNumber) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + shortNumber);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(code);
            connection.send(message);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
