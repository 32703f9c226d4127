package br.com.norrivel.ui.conta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Json;
import br.com.norrivel.core.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Logo da empresa (endpoint GET empresa/logo/, cache por versão) com o fallback local
 *  quando a empresa não tem logo própria. */
public final class Logo {
    private Logo() {}

    /** Mostra em `img` o fallback local e, se a empresa tem logo própria, a substitui pela
     *  logo da empresa: do cache da versão atual ou baixada e guardada no cache. */
    public static void mostrar(Activity activity, ImageView img) {
        // The local fallback is set first, so the view always has a logo while the download runs,
        // when the company has none, or when decoding fails.
        img.setImageResource(R.drawable.logo_nova_erp);
        if (!Json.bool(Session.logo(), "tem")) return;
        // Characters other than letters and digits are removed so the version is usable in a file
        // name, e.g. "2.3" becomes "23". The default is "1".
        String versao = Json.str(Session.logo(), "versao", "1").replaceAll("[^0-9A-Za-z]", "");
        File cache = new File(activity.getCacheDir(), "logo-empresa-" + versao + ".png");
        // A cached file that does not decode falls through to a new download.
        if (cache.exists() && aplicar(img, cache)) return;
        Api.get("empresa/logo/").silent().download(activity, "logo-empresa-" + versao + ".png",
                (arquivo, tipo) -> {
                    try {
                        Files.copy(arquivo.toPath(), cache.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception ignored) {
                        // Sem cache: a logo baixada ainda é aplicada abaixo.
                    }
                    aplicar(img, arquivo);
                });
    }

    private static boolean aplicar(ImageView img, File arquivo) {
        Bitmap b = BitmapFactory.decodeFile(arquivo.getAbsolutePath());
        if (b == null) return false;
        img.setImageBitmap(b);
        return true;
    }
}
