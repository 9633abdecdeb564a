package app.friends;

import org.junit.After;
import org.junit.Before;

import server.GameServer;

/** Starts the stand-in server for each test (TestServer.start) and stops it after (TestServer.finish). */
public abstract class ServerTestBase {
   protected GameServer server;

   @Before
   public void setUp() throws Exception { server = TestServer.start(); }

   @After
   public void tearDown() throws Exception { TestServer.finish(server, null); }
}
