package simplewebserver.application;

import java.io.IOException;

import simplewebserver.SimpleWebServer;
import simplewebserver.application.A10_20.A10_20_insecure;
import simplewebserver.application.A10_20.A10_20_secure;
import simplewebserver.application.A10_21.A10_21_insecure;
import simplewebserver.application.A10_21.A10_21_secure;
import simplewebserver.application.A1_1.SQLAppSecure;
import simplewebserver.application.A1_1.SQLAppVulnerable;
import simplewebserver.application.A1_2.CmdEchoApp;
import simplewebserver.application.A1_2.SecureCmdEchoApp;
import simplewebserver.application.A23.A23_insecure;
import simplewebserver.application.A23.A23_secure;
import simplewebserver.application.A2_3.Stored_XSS;
import simplewebserver.application.A2_3.Stored_XSS_secure;
import simplewebserver.application.A2_4.A2_4_insecure;
import simplewebserver.application.A2_4.A2_4_secure;
import simplewebserver.application.A3_25.A3_25_insecure;
import simplewebserver.application.A3_25.A3_25_secure;
import simplewebserver.application.A3_5.A3_5_insecure;
import simplewebserver.application.A3_5.A3_5_secure;
import simplewebserver.application.A3_6.A3_6_insecure;
import simplewebserver.application.A3_6.A3_6_secure;
import simplewebserver.application.A4_7.A4_7_insecure;
import simplewebserver.application.A4_7.A4_7_secure;
import simplewebserver.application.A4_8.A4_8_insecure;
import simplewebserver.application.A4_8.A4_8_secure;
import simplewebserver.application.A5_10.A5_10_insecure;
import simplewebserver.application.A5_10.A5_10_secure;
import simplewebserver.application.A6_11.A6_11_insecure;
import simplewebserver.application.A6_11.A6_11_secure;
import simplewebserver.application.A6_12.A6_12_insecure;
import simplewebserver.application.A6_12.A6_12_secure;
import simplewebserver.application.A7_13.A7_13_insecure;
import simplewebserver.application.A7_13.A7_13_secure;
import simplewebserver.application.A7_14.A7_14_insecure;
import simplewebserver.application.A7_14.A7_14_secure;
import simplewebserver.application.A7_15.A7_15_insecure;
import simplewebserver.application.A7_15.A7_15_secure;
import simplewebserver.application.A8_16.A8_16_insecure;
import simplewebserver.application.A8_16.A8_16_secure;
import simplewebserver.application.A8_17.A8_17_insecure;
import simplewebserver.application.A8_17.A8_17_secure;
import simplewebserver.application.A9_18.A9_18_insecure;
import simplewebserver.application.A9_18.A9_18_secure;
import simplewebserver.application.A9_19.A9_19_insecure;
import simplewebserver.application.A9_19.A9_19_mitm;
import simplewebserver.application.A9_19.A9_19_secure;
import simplewebserver.application.CSS_24.CSS_24_CSRFwithImageSiteA;
import simplewebserver.application.CSS_24.CSS_24_CSRFwithImageSiteA_Secure;
import simplewebserver.application.CSS_24.CSS_24_CSRFwithImageSiteB;
import simplewebserver.application.MitM.ManInTheMiddle;

public class ExampleServer {


  /**
   * Adds all web applications to the servers. Remove any applications that are not required in your
   * server.
   */
  private static void addApplications(SimpleWebServer serverA, SimpleWebServer serverB, SimpleWebServer serverC, SimpleWebServer mitmServer) {
    // Each application is constructed with the same server it is added to, and every
    // addApplication call gets a new instance.
    serverA.addApplication(new SQLAppVulnerable(serverA));
    serverA.addApplication(new SQLAppSecure(serverA));
    serverA.addApplication(new CmdEchoApp(serverA));
    serverA.addApplication(new SecureCmdEchoApp(serverA));
    serverA.addApplication(new Stored_XSS(serverA));
    serverA.addApplication(new Stored_XSS_secure(serverA));
    serverA.addApplication(new A2_4_insecure(serverA));
    serverA.addApplication(new A2_4_secure(serverA));
    serverA.addApplication(new A3_5_insecure(serverA));
    serverA.addApplication(new A3_5_secure(serverA));
    serverA.addApplication(new A3_6_insecure(serverA));
    serverA.addApplication(new A3_6_secure(serverA));
    serverA.addApplication(new A3_25_insecure(serverA));
    serverA.addApplication(new A3_25_secure(serverA));
    serverA.addApplication(new A4_7_insecure(serverA));
    serverA.addApplication(new A4_7_secure(serverA));
    serverA.addApplication(new A4_8_insecure(serverA));
    serverA.addApplication(new A4_8_secure(serverA));
    serverA.addApplication(new A5_10_insecure(serverA));
    serverA.addApplication(new A5_10_secure(serverA));
    serverA.addApplication(new A6_11_insecure(serverA));
    serverA.addApplication(new A6_11_secure(serverA));
    serverA.addApplication(new A6_12_insecure(serverA));
    serverA.addApplication(new A6_12_secure(serverA));
    serverA.addApplication(new A7_13_insecure(serverA));
    serverA.addApplication(new A7_13_secure(serverA));
    serverA.addApplication(new A7_14_insecure(serverA));
    serverA.addApplication(new A7_14_secure(serverA));
    serverA.addApplication(new A7_15_insecure(serverA));
    serverA.addApplication(new A7_15_secure(serverA));
    serverA.addApplication(new A8_16_insecure(serverA));
    serverA.addApplication(new A8_16_secure(serverA));
    serverA.addApplication(new A8_17_insecure(serverA));
    serverA.addApplication(new A8_17_secure(serverA));
    serverA.addApplication(new A9_18_insecure(serverA));
    serverA.addApplication(new A9_18_secure(serverA));
    serverA.addApplication(new A9_19_insecure(serverA));
    serverA.addApplication(new A9_19_secure(serverA));
    serverA.addApplication(new A9_19_mitm(serverA));
    // serverC gets its own A9_19_insecure and A9_19_secure instances, built with serverC,
    // alongside the ones already added to serverA.
    serverC.addApplication(new A9_19_insecure(serverC));
    serverC.addApplication(new A9_19_secure(serverC));
    serverA.addApplication(new A10_20_insecure(serverA));
    serverA.addApplication(new A10_20_secure(serverA));
    serverA.addApplication(new A10_21_insecure(serverA));
    serverA.addApplication(new A10_21_secure(serverA));
    serverA.addApplication(new A23_insecure(serverA));
    serverA.addApplication(new A23_secure(serverA));
    CSS_24_CSRFwithImageSiteA siteA1 = new CSS_24_CSRFwithImageSiteA(serverA);
    siteA1.init("127.0.0.1", 8081);
    serverA.addApplication(siteA1);
    serverB.addApplication(new CSS_24_CSRFwithImageSiteB(serverB));
    // The secure variant is pointed at the same serverB address and is also registered on serverA.
    CSS_24_CSRFwithImageSiteA_Secure siteA2 = new CSS_24_CSRFwithImageSiteA_Secure(serverA);
    siteA2.init("127.0.0.1", 8081);
    serverA.addApplication(siteA2);
    // Registered on mitmServer but also given serverC, which links the 8889 server to the 8082
    // one.
    mitmServer.addApplication(new ManInTheMiddle(mitmServer, serverC));

  }


  /**
   * Applications are added before any init, and every init completes before the first start.
   */
  public static void main(String[] args) {
    String keystoreName = null;
    String keystorePass = null;
    String keyPass = null;

    SimpleWebServer serverA = new SimpleWebServer();
    serverA.setIP("127.0.0.1");
    serverA.setPort(8080);

    SimpleWebServer serverB = new SimpleWebServer();
    serverB.setIP("127.0.0.1");
    serverB.setPort(8081);

    // With three or more arguments, the first three name serverA's keystore, its store password
    // and its key password, and any further ones are ignored; with fewer, all three stay null.
    if (args.length > 2) { // set parameters if they are provided
      keystoreName = args[0];
      keystorePass = args[1];
      keyPass = args[2];
    }

    SimpleWebServer serverC = new SimpleWebServer();
    serverC.setIP("127.0.0.1");
    serverC.setPort(8082);
    
    SimpleWebServer mitmServer = new SimpleWebServer();
    mitmServer.setIP("127.0.0.1");
    mitmServer.setPort(8889);

    try {
      addApplications(serverA, serverB, serverC, mitmServer);
      // serverA uses the command-line keystore values, or null when they were not given; serverB
      // is always initialised with nulls.
      serverA.init(keystoreName, keystorePass, keyPass);
      serverB.init(null, null, null);
      // serverC and mitmServer always load fixed keystore file names, each with the same two
      // passwords.
      serverC.init("serverCTLSCert.jks", "passwordStore", "passwordKey");
      mitmServer.init("fakeTLSCert.jks", "passwordStore", "passwordKey");
      System.out.println("Starting  first webserver on " + serverA);
      System.out.println("Starting second webserver on " + serverB);
      System.out.println("Starting  third webserver on " + serverC);
      System.out.println("Starting   MitM webserver on " + mitmServer);
      // Every start call comes before any join, so a join that waits cannot hold back a later
      // start.
      serverA.start();
      serverB.start();
      serverC.start();
      mitmServer.start();
      serverA.join();
      serverB.join();
      serverC.join();
      mitmServer.join();
    } catch (IOException e) {
      // An IOException from any init or start step prints its trace, and System.exit ends the
      // whole JVM, including any server already started.
      e.printStackTrace();
      System.exit(1);
    } catch (InterruptedException e) {
    }
  }
}
