/*
 * Sets up process-wide state once when the application starts: the session, the shared HTTP client
 * with its global error handler, and on Android 8 and later the notification channel.
 */
package br.com.norrivel;

import android.app.Application;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.base.ErrorUi;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Session.init(this);
        // Application.onCreate runs before any activity, so the client exists before any screen
        // can send a request.
        Api.init(this, ErrorUi::handle);
        // Canal das notificações de vencimento (MensagensService); sem ele o Android 8+ não as mostra.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getSystemService(android.app.NotificationManager.class).createNotificationChannel(
                    new android.app.NotificationChannel("vencimentos", "Vencimentos",
                            android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
