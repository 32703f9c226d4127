package br.com.norrivel.ui.base;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import br.com.norrivel.core.ApiError;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.LoginActivity;
import br.com.norrivel.ui.MainActivity;

/**
 * Política de erro da UI: sessão expirada leva para a tela de login, licença exigida
 * vai para o aviso da Activity, e o resto vira mensagem breve.
 */
public final class ErrorUi {

    private ErrorUi() {
    }

    /** Trata um {@link ApiError} na tela de origem ({@link Fragment} ou {@link Activity}). */
    public static void handle(@NonNull Object owner, @NonNull ApiError e) {
        // A Fragment no longer attached, or any other owner type, gives no Activity, and the error
        // is dropped.
        Activity a = owner instanceof Fragment ? ((Fragment) owner).getActivity()
                : owner instanceof Activity ? (Activity) owner : null;
        if (a == null) return;

        // Applies only while still logged in; after logout, further expired-session errors fall
        // through to the message.
        if (e.isSessionExpired() && Session.loggedIn()) {
            Session.logout();
            Intent i = new Intent(a, LoginActivity.class);
            i.putExtra(LoginActivity.EXTRA_MESSAGE, e.detail);
            // Clears the task so back cannot return to screens behind the login.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
            return;
        }
        if (e.isLicenseRequired() && a instanceof MainActivity) {
            ((MainActivity) a).licenseRequired(e.detail);
            return;
        }
        Dialogs.toast(a, e.detail);
    }
}
