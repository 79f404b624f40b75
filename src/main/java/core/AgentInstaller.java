/*
 * Checks through PackageManager whether a package is installed, and installs an APK asset through
 * a PackageInstaller session: the asset is streamed into the session, synced, then committed with
 * a broadcast that reports the outcome back to this app.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.app.PendingIntent;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The UPNS push agent app (agent mode): whether it is installed, and installing it from the APK
 * the app carries in its assets (PackageInstaller session; the system asks the person to confirm).
 */
public class AgentInstaller {
    private final Context context;

    public AgentInstaller(Context context) {
        this.context = context;
    }

    public boolean isInstalledPushAgent(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line means it is installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void installPushAgent(String apkName) {
        if (TextUtils.isEmpty(apkName)) {
            return;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        try (InputStream in = context.getAssets().open(apkName)) {
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // A length of -1 tells the session the APK size is unknown.
                try (OutputStream out = session.openWrite(apkName, 0, -1)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(out);
                }
                // The status broadcast is limited to this app's own package; using sessionId as
                // the request code keeps PendingIntents of different sessions apart.
                Intent status = new Intent(context.getPackageName() + ".AGENT_INSTALLED").setPackage(context.getPackageName());
                session.commit(PendingIntent.getBroadcast(context, sessionId, status, PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }
}
