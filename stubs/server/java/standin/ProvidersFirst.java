package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Surefire run listener for the tests and the start: loads the JVM's installed file system
 * providers once, outside Robolectric's sandbox, before the first test. Otherwise the native
 * runtime's first font copy loads them inside the sandbox, where the stand-in SFTP server's
 * sshd-sftp provider meets a second copy of sshd's classes and can't be created.
 */
public class ProvidersFirst extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
