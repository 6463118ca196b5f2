import com.teamcenter.net.tcserverproxy.admin.Environment;
import com.teamcenter.net.tcserverproxy.admin.EnvironmentInfo;

import java.util.List;

/**
 * Example of the server proxy client: lists the comm service's environments with their tcserver
 * service, finds one by name, filters by version and maps a URL to its environment. Run it
 * against a running comm service:
 *   java -Djava.library.path=stubs/target/native -cp tccs/target/tccs.jar examples/EnvClient.java [name] [version] [url]
 */
public class EnvClient
{
    public static void main(String[] args) throws Exception
    {
        print("all", new EnvironmentInfo().getEnvironments());
        Environment named = new EnvironmentInfo().getEnvironment(args.length > 0 ? args[0] : "Local");
        System.out.println("by name: " + (named == null ? "none" : named.getName()));
        print("version " + (args.length > 1 ? args[1] : "12.*"), new EnvironmentInfo().getEnvsForVersion(args.length > 1 ? args[1] : "12.*"));
        print("url", new EnvironmentInfo().getEnvironmentsForURL(args.length > 2 ? args[2] : "http://localhost:7001/tc/RestServices/x"));
    }

    private static void print(String label, List<Environment> environments)
    {
        System.out.println(label + ":");
        for (Environment env : environments)
        {
            System.out.println("  " + env.getName() + " (" + env.getIndex() + ") tcserver " + env.getService("tcserver").getProperty("endpoint")
                + " version " + env.getService("tcserver").getProperty("version"));
        }
    }
}
