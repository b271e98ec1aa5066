/*
 * Connects to one IMAP mailbox over SSL, walks the inbox by message number, flags each message
 * deleted and raises a notification with its subject that opens MenuActivity. Closing the inbox
 * with expunge removes the flagged messages. All network work runs on the calling thread.
 */
package separacao.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Reads every inbox message over IMAPS, flags each one deleted, and posts a notification with its
 * subject.
 */
class ReadingEmail {

    public void main(Context c) {

        Context contextAux = c.getApplicationContext();

        Properties props = new Properties();
        props.setProperty("mail.store.protocol", "imaps");

        Store store = null;

        try {

            Session session = Session.getInstance(props, null);
            store = session.getStore();
            store.connect("imap.gmail.com", "usuario@mail.example", "YOUR_PASSWORD");
            Folder inbox = store.getFolder("INBOX");
            // Read-write mode is needed to set the deleted flag.
            inbox.open(Folder.READ_WRITE);
            int nQtdMsg = inbox.getMessageCount();

            if (nQtdMsg > 0) {

                // Message numbers start at 1, so nI + 1 covers 1 through nQtdMsg.
                for (int nI = 0; nI <= nQtdMsg - 1; nI++) {

                    Message msg = inbox.getMessage(nI + 1);
                    msg.setFlag(Flags.Flag.DELETED, true);

                    // Time-based id, used as both request code and notification id; two messages
                    // handled in the same millisecond share an id and the later notification
                    // replaces the earlier.
                    int requestID = (int) System.currentTimeMillis();
                    // Recuperar o intent da Activity
                    Intent notificationIntent = new Intent(contextAux, MenuActivity.class);

                    // Criar um intencionador de Notificação
                    PendingIntent contentIntent = PendingIntent.getActivity(contextAux, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification oNotificacao = new NotificationCompat.Builder(contextAux.getApplicationContext())
                            .setSmallIcon(android.R.drawable.ic_dialog_email)
                            .setContentTitle("Separação")
                            .setContentIntent(contentIntent)
                            .setContentText(msg.getSubject()).setAutoCancel(true)
                            .setVibrate(new long[]{1000, 1000, 2000})
                            .build();

                    NotificationManager notificationManager = (NotificationManager) contextAux.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(requestID, oNotificacao);

                }

            }

            // Passing true expunges, permanently removing every message flagged above.
            inbox.close(true);

        } catch (Exception mex) {
            mex.printStackTrace();
        } finally {
            // Closing the store ends the connection and closes the inbox if an exception left it open.
            try {
                if (store != null) store.close();
            } catch (Exception mex) {
                mex.printStackTrace();
            }
        }
    }
}
