/*
 * Checks how MensagensService handles Firebase messages: it uploads a new token, and it builds
 * notifications from incoming messages that open the right screen when tapped. notificar gives a
 * message to a newly created service and returns the first notification posted. tocar starts
 * LoginActivity with the intent saved in that notification, as the system would on a tap.
 */
package br.com.norrivel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.norrivel.TesteApp;
import br.com.norrivel.ui.LoginActivity;
import br.com.norrivel.ui.crm.FunilFragment;
import br.com.norrivel.ui.crm.LeadFragment;
import br.com.norrivel.ui.financeiro.AgendaFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends TesteApp {

    private Notification notificar(String... dados) {
        Bundle b = new Bundle();
        // Arguments are read as key-value pairs, and a trailing odd key is ignored.
        for (int i = 0; i + 1 < dados.length; i += 2) b.putString(dados[i], dados[i + 1]);
        Robolectric.buildService(MensagensService.class).create().get().onMessageReceived(new RemoteMessage(b));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted, which the tests use for messages that must not
        // notify.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps the notification: the system starts the app with its intent. */
    private void tocar(Notification n) {
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        tela = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
        seguir();
    }

    @Test
    public void sh20_newTokenIsSentForTheUser() {
        entrar();
        Robolectric.buildService(MensagensService.class).create().get().onNewToken("tok-123");
        esperar();
        // The token is stored on the server together with the logged-in user's id, 1.
        JsonObject t = server.col("notificacoes/token").get(1);
        assertEquals("tok-123", t.get("token").getAsString());
        assertEquals(1, t.get("usuario_id").getAsInt());
    }

    @Test
    public void sh19_notificationOnVencimentosOpensTheAgenda() {
        entrar();
        // A message holding only data keys posts no notification.
        assertTrue(notificar("abrir", "agenda") == null);
        // The gcm.n.* keys make RemoteMessage carry a notification title and body.
        Notification n = notificar("gcm.n.e", "1", "gcm.n.title", "Contas a vencer", "gcm.n.body", "2 títulos vencem hoje");
        // Posting on this channel also creates the vencimentos channel.
        assertEquals("vencimentos", n.getChannelId());
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("vencimentos") != null);
        assertEquals("Contas a vencer", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 títulos vencem hoje", n.extras.getString(Notification.EXTRA_TEXT));
        tocar(n);
        assertTrue(atual() instanceof AgendaFragment);
    }

    @Test
    public void sh19_leadNotificationOpensThatLead() {
        zerar(FunilFragment.class, "resumo", null);
        server.col("crm/leads").add(com.google.gson.JsonParser.parseString(
                "{nome:'Carla Nunes',telefone:'5592988887777',origem:'SITE',etapa:'NOVO',numero:7,chegou_em:'2025-06-02T09:00:00'}").getAsJsonObject());
        entrar();
        // lead_id 1 refers to the lead seeded above, and the screen that opens shows its numero,
        // 7.
        tocar(notificar("gcm.n.e", "1", "gcm.n.title", "Novo lead", "gcm.n.body", "Carla Nunes", "lead_id", "1"));
        assertTrue(atual() instanceof LeadFragment);
        ve("Lead nº 7");
    }
}
