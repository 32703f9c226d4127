/*
 * Shows a receipt or payment-authorization document rendered as HTML by the backend, and lets the
 * user send it to the system print service to print or save as PDF. The intent's "tipo" extra
 * picks the endpoint, toolbar title and print job name, and the "ids" extra is passed on as the
 * query string. onCreate builds the whole screen in code and creates the WebView field. imprimir
 * reads that field, so it only works once onCreate has run.
 */
package br.com.norrivel.ui.financeiro;

import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.R;
import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Session;
import br.com.norrivel.ui.base.IconDrawable;
import br.com.norrivel.ui.base.UI;

import com.google.android.material.appbar.MaterialToolbar;

/** Visualiza o recibo / autorização de pagamento vindo do backend (HTML) e oferece Imprimir/PDF. */
public class DocumentoActivity extends AppCompatActivity {
    public static final String EXTRA_TIPO = "tipo";
    public static final String EXTRA_IDS = "ids";
    private WebView web;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        String tipo = getIntent().getStringExtra(EXTRA_TIPO);
        String ids = getIntent().getStringExtra(EXTRA_IDS);
        // Any other value, including a missing extra, is treated as a payment authorization.
        boolean recibo = "recibo".equals(tipo);

        LinearLayout root = UI.vbox(this);
        MaterialToolbar tb = new MaterialToolbar(this);
        tb.setBackgroundColor(UI.color(this, R.color.surface));
        tb.setTitle(recibo ? "Recibo" : "Autorização de pagamento");
        tb.setNavigationIcon(new IconDrawable(this, Icons.ARROW_BACK_UP, 22, UI.color(this, R.color.text_dark)));
        tb.setNavigationOnClickListener(v -> finish());
        MenuItem imprimir = tb.getMenu().add("Imprimir / PDF");
        imprimir.setIcon(new IconDrawable(this, Icons.PRINTER, 22, UI.color(this, R.color.text_dark)));
        imprimir.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The same name is used both as the print job name and as the generated document's name.
        imprimir.setOnMenuItemClickListener(i -> { imprimir(recibo ? "Recibo" : "Autorizacao"); return true; });
        root.addView(tb, UI.match());

        web = new WebView(this);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
        // A plain WebViewClient keeps pages and links loading inside this WebView instead of
        // opening them elsewhere.
        web.setWebViewClient(new WebViewClient());
        // Zero height with weight 1 makes the WebView fill the space left below the toolbar.
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        UI.applySystemInsets(root);
        setContentView(root);

        String path = "lancamentos/" + (recibo ? "recibo/" : "autorizacao/");
        // ids is appended as-is, so a value like "3,7" yields the endpoint path followed by
        // "?ids=3,7". A missing extra becomes the text "null".
        String url = Api.url(path) + "?ids=" + ids;
        web.loadUrl(url, Api.authHeaders());
        // The request has already been issued at this point. Without a logged-in session the
        // screen closes right away.
        if (!Session.loggedIn()) finish();
    }

    private void imprimir(String nome) {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        PrintDocumentAdapter adapter = web.createPrintDocumentAdapter(nome);
        // The job is preset to A4 paper.
        pm.print(nome, adapter, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }
}
