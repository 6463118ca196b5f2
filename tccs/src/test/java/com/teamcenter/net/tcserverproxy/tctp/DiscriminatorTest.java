/*
 * Checks static helpers of 2-tier server selection without starting a service. XMLParser extracts
 * user and discriminator from login bodies; discriminators become internal names and pipe names;
 * login operations are recognized; and server liveness is decided from the shared serverMap. env
 * builds a real Environment from a temporary directory that holds a minimal environment.xml.
 */
package com.teamcenter.net.tcserverproxy.tctp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that pick a 2-tier server for a request. */
public class DiscriminatorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Discriminators: from the login's attributes or its LoginInput text; environment prefix; pipe names. */
    @Test
    public void discriminatorRules() throws Exception
    {
        // The user and descrimator attributes give "u1_d1", and a missing discriminator gives
        // "_null". LoginInput text inside the element content is read as well, and text without a
        // username gives null.
        assertEquals("u1_d1", discriminator("<login><in user=\"u1\" descrimator=\"d1\"/></login>"));
        assertEquals("u2_null", discriminator("<LoginInput username=\"u2\"/>"));
        assertEquals("u3_d3", discriminator("<login>LoginInput username=\"u3\" sessionDiscriminator=\"d3\"</login>"));
        assertEquals("u4_null", discriminator("<login>LoginInput username=\"u4\"</login>"));
        assertNull(discriminator("<login>LoginInput without a user</login>"));
        // A null discriminator becomes EmptyDiscr after the environment name. Spaces become
        // underscores, so " x y" gives "e__x_y": the name, the separator, then "_x_y". A null
        // environment drops the prefix.
        assertEquals("e_EmptyDiscr", ServerManager.InternalizeDiscriminator(null, env("e")));
        assertEquals("e__x_y", ServerManager.InternalizeDiscriminator(" x y", env("e")));
        assertEquals("EmptyDiscr", ServerManager.InternalizeDiscriminator("", null));
        // The surrounding spaces are trimmed and the inner one replaced, so " my disc " becomes
        // "my_disc"; the environment name "e" does not appear in the expected pipe name.
        assertEquals("TctpTcServer_" + System.getProperty("user.name") + "_my_disc",
            ServerManager.generatePipeName(env("e"), " my disc "));
        assertTrue(TctpTSPProcessor.isLoginOperation("Core-2011-06-Session", "loginSSO"));
        assertFalse(TctpTSPProcessor.isLoginOperation("Core-2011-06-Session", "logout"));
    }

    /** A server is alive while its PID runs, even when its digits stand inside another PID that runs. */
    @Test
    public void serverLiveness() throws Exception
    {
        // Drops trailing digits from this JVM's PID until no process has that number; for example,
        // 12345 becomes 1234, then 123 if no process is 1234. The dead PID is then a textual
        // prefix of the live one.
        String live = Long.toString(ProcessHandle.current().pid());
        String dead = live;
        while (ProcessHandle.of(Long.parseLong(dead)).isPresent())
        {
            dead = dead.substring(0, dead.length() - 1);
        }
        // Each entry stores its PID under the "pipe" key. serverMap is static, so entries stay for
        // the rest of the JVM's tests.
        ServerManager.serverMap.put("live", new java.util.concurrent.ConcurrentHashMap<String, String>(java.util.Map.of("pipe", live)));
        ServerManager.serverMap.put("dead", new java.util.concurrent.ConcurrentHashMap<String, String>(java.util.Map.of("pipe", dead)));
        assertTrue(ServerManager.isServerAlive("live"));
        assertFalse(ServerManager.isServerAlive("dead"));
        // Checking a dead server also removes its entry from the map.
        assertFalse(ServerManager.serverMap.containsKey("dead"));
    }

    private static String discriminator(String body) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        // The same stream goes to XMLParser's constructor and to the SAX parser, and the handler
        // collects the discriminator during parsing.
        XMLParser handler = new XMLParser(in);
        javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        return handler.getUserDiscriminator();
    }

    private com.teamcenter.net.commservice.Environment env(String name) throws Exception
    {
        // The nanoTime suffix keeps folders apart when one test asks for the same name more than
        // once, as discriminatorRules does with "e".
        File dir = tmp.newFolder(name + System.nanoTime());
        java.nio.file.Files.writeString(new File(dir, "environment.xml").toPath(), "<environment name=\"" + name + "\"/>");
        return new com.teamcenter.net.commservice.Environment(dir);
    }
}
