import com.teamcenter.net.tcmodeleventmanager.client.TcMEMConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Example of the model event client: two clients register under one server ID, one puts an
 * event, the other gets it, then both unregister. Run it against a running comm service:
 *   java -Djava.library.path=stubs/target/native -cp "tccs/target/tccs.jar" examples/EventClient.java
 */
public class EventClient
{
    public static void main(String[] args) throws Exception
    {
        TcMEMConnection first = new TcMEMConnection();
        TcMEMConnection second = new TcMEMConnection();
        System.out.println("status: " + first.getStatus());
        System.out.println("first registers, shared clients: " + first.registerClient("server-1", "client-A", "en_US"));
        System.out.println("second registers, shared clients: " + second.registerClient("server-1", "client-B", null));
        System.out.println("first puts an event, shared clients: " + first.putEvents("<event id=\"1\"/>", "put-1"));
        List<String> shared = new ArrayList<String>();
        System.out.println("second gets: " + second.getEvents(shared, "get-1") + " shared clients: " + shared);
        System.out.println("second gets again: '" + second.getEvents(null, "get-2") + "'");
        System.out.println("first unregisters, shared clients: " + first.unregisterClient());
        System.out.println("second sees: " + second.getSharedClients());
        second.unregisterClient();
    }
}
