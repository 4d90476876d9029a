/*
 * Carries out one file operation on the collection web server over SFTP in the background:
 * uploading a local file, renaming a file or deleting one. doInBackground creates the SSH session
 * on first use, runs the chosen action on an sftp channel, and disconnects both channel and
 * session in every case. It returns whether the action succeeded.
 */
package de.evrinia.physiksammlung.backgroundTasks;

import android.os.AsyncTask;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

public class ServerSyncTask extends AsyncTask {
    private final SyncAction action;
    private final String remotePath;
    private final String sourcePath;
    private final String targetName;
    private Session session;
    private JSch jsch;

    public enum SyncAction {
        UPLOAD,
        RENAME,
        DELETE
    }

    /**
     * Which fields matter depends on action. UPLOAD uses sourcePath as the local file and
     * remotePath as the target under the web root. RENAME uses sourcePath and targetName, both
     * relative to the web root. DELETE uses remotePath and targetName.
     */
    public ServerSyncTask(String remotePath, String sourcePath, String targetName, SyncAction action) {
        this.remotePath = remotePath;
        this.sourcePath = sourcePath;
        this.targetName = targetName;
        this.action = action;
    }

    // true once the upload, rename or delete is done; false when it failed
    protected Boolean doInBackground(Void... params) {
        Channel channel = null;
        try {
            if(jsch==null) {
                jsch = new JSch();
                session = jsch.getSession("root", "collection-server.example", 22);
                session.setConfig("StrictHostKeyChecking", "no");
                session.setPassword("YOUR_SFTP_PASSWORD");
            }
            if(!session.isConnected()){
                session.connect();
            }
            channel = session.openChannel("sftp");
            channel.connect();
            ChannelSftp sftp=(ChannelSftp)channel;
            if(action == SyncAction.UPLOAD) {
                // remotePath is appended directly, so it must begin with a slash.
                sftp.put(sourcePath, "/var/www/html" + this.remotePath);
            } else if(action == SyncAction.RENAME){
                sftp.rename("/var/www/html/" + sourcePath, "/var/www/html/" + targetName);
            } else if(action == SyncAction.DELETE){
                sftp.rm("/var/www/html" + remotePath + "/" + targetName);
            }

            sftp.exit();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (channel != null) channel.disconnect();
            // The session is disconnected as well, so a later run on this instance reconnects
            // through the isConnected check.
            if (session != null) session.disconnect();
        }
    }

    // Entry point of the raw AsyncTask; delegates to the typed variant above
    @Override
    protected Object doInBackground(Object[] objects) {
        return doInBackground(new Void[0]);
    }
}
