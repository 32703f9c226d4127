/*
 * Handles Firebase messaging: each new FCM token goes to Push.enviarToken, and each received
 * message with a notification block is posted on the "vencimentos" channel. Tapping it opens
 * LoginActivity with an "abrir" extra (from the data payload, or "agenda") and, when present,
 * lead_id.
 */
package br.com.norrivel.core;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import br.com.norrivel.R;
import br.com.norrivel.ui.LoginActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Recebe o token FCM (envia ao servidor) e exibe as notificações push. */
public class MensagensService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) { Push.enviarToken(token); }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        RemoteMessage.Notification n = msg.getNotification();
        // Messages without a notification part show nothing, even if they carry data.
        if (n == null) return;
        // repassa o destino vindo do payload data (padrão: agenda)
        Intent abrir = new Intent(this, LoginActivity.class);
        abrir.putExtra("abrir", msg.getData().containsKey("abrir") ? msg.getData().get("abrir") : "agenda");
        String leadId = msg.getData().get("lead_id");
        if (leadId != null) abrir.putExtra("lead_id", leadId);
        // id estável por lead, para que notificações de leads diferentes não se substituam
        int idNotif = (leadId != null) ? 20000 + (Math.abs(leadId.hashCode()) % 10000) : 1001;
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the same id as request code gives each lead its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when that lead is notified again.
        PendingIntent pi = PendingIntent.getActivity(this, idNotif, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "vencimentos")
                .setSmallIcon(R.drawable.ic_notificacao)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setContentTitle(n.getTitle())
                .setContentText(n.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(n.getBody()))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // If posting is refused, the notification is lost with no retry.
        try { NotificationManagerCompat.from(this).notify(idNotif, b.build()); }
        catch (SecurityException ignore) { /* permissão POST_NOTIFICATIONS negada */ }
    }
}
