// Stand-in for the Zebra VPN box, a router on the phone's Wi-Fi (a device, not rebuilt here):
// an SSH server that lets in user admin with the key of res/raw/zebravpnbox and runs each exec
// command through /bin/sh, with an ifconfig that answers in the old format with the box's own MAC.
package zebra;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

import java.io.IOException;
import java.nio.file.Paths;

public class ZebraBox {
    public static final String ADDRESS = "127.0.0.2"; // the phone's Wi-Fi gateway
    private final SshServer sshd = SshServer.setUpDefaultServer();

    public ZebraBox(String mac) {
        // Only the header line is printed, for any name given; a real ifconfig adds address and
        // counter lines and errors on an unknown interface.
        String ifconfig = "ifconfig() { printf '%-10sLink encap:Ethernet  HWaddr " + mac + "  \\n' \"$1\"; }; ";
        AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(Paths.get("stubs/zebravpnbox.pub"));
        sshd.setHost(ADDRESS);
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPublickeyAuthenticator((user, key, session) -> "admin".equals(user) && keys.authenticate(user, key, session));
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(ifconfig + command, command).createShell(channel));
    }

    public ZebraBox start() throws IOException {
        sshd.start();
        return this;
    }

    public void stop() throws IOException {
        sshd.stop(true);
    }
}
