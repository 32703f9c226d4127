/*
 * Moves files between content URIs and the app cache and hands cache files to other apps. Incoming
 * content is either copied byte for byte under a cleaned-up display name, or decoded, downscaled,
 * rotated by EXIF and re-encoded as JPEG; both write to cache/uploads, where cameraOutput also
 * creates capture targets. Outgoing files are exposed through FileProvider with the authority
 * built by authority(), and the intents grant read permission. open falls back to share when no
 * app handles the file, and print streams a PDF into the print framework.
 */
package br.com.norrivel.ui.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Arquivos locais do app: cópia para cache (origem de upload), compressão de fotos,
 * open-in / compartilhar via FileProvider, URIs da câmera.
 */
public final class Files {

    private Files() {
    }

    public static String authority(@NonNull Context c) {
        // Every FileProvider call in this class uses this authority string, the package name plus
        // ".files".
        return c.getPackageName() + ".files";
    }

    @NonNull
    public static String displayName(@NonNull Context c, @NonNull Uri uri) {
        String name = null;
        // With a null projection, every column is queried; any failure, a null cursor or a missing
        // DISPLAY_NAME column leaves name null.
        try (Cursor cur = c.getContentResolver().query(uri, null, null, null, null)) {
            if (cur != null && cur.moveToFirst()) {
                int i = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) name = cur.getString(i);
            }
        } catch (Exception ignored) {
        }
        // "arquivo" is the fallback when no name is found, and copyToCache compares against this
        // exact string.
        return name == null ? "arquivo" : name;
    }

    /** Copia o conteúdo de uma URI local para um arquivo de cache nomeado. */
    @NonNull
    public static File copyToCache(@NonNull Context c, @NonNull Uri uri,
                                   @NonNull String fallbackName) throws Exception {
        String name = displayName(c, uri);
        // A provider name that really is "arquivo" is also replaced by fallbackName, because the
        // two cases cannot be told apart.
        if (name.equals("arquivo")) name = fallbackName;
        File dir = new File(c.getCacheDir(), "uploads");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe become
        // underscores, e.g. "nota/2:1.pdf" becomes "nota_2_1.pdf"; an existing file with the same
        // name is overwritten.
        File out = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
        ContentResolver cr = c.getContentResolver();
        try (InputStream in = cr.openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // A provider that returns no stream makes the call fail with this message instead of
            // producing a copy.
            if (in == null) throw new Exception("Não foi possível ler o arquivo.");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out;
    }

    /**
     * Comprime a foto escolhida/capturada (lado maior limitado a {@code maxPx}, JPEG
     * 85%) para um arquivo de cache, aplicando a rotação indicada no EXIF.
     *
     * @throws Exception se o arquivo não for uma imagem legível ou se o IO falhar
     */
    @NonNull
    public static File compressImage(@NonNull Context c, @NonNull Uri uri, int maxPx) throws Exception {
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // This first pass reads only the image dimensions into o, without allocating pixels.
        o.inJustDecodeBounds = true;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            android.graphics.BitmapFactory.decodeStream(in, null, o);
        }
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / sample > maxPx * 2) sample *= 2;
        android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
        o2.inSampleSize = sample;
        android.graphics.Bitmap bmp;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            bmp = android.graphics.BitmapFactory.decodeStream(in, null, o2);
        }
        // decodeStream returns null for content it cannot decode, which is turned into this
        // message.
        if (bmp == null) throw new Exception("A foto deve ser uma imagem JPEG, JPG ou PNG.");

        int rot = 0;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                int ori = new androidx.exifinterface.media.ExifInterface(in)
                        .getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                                androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL);
                // Only the three pure rotations are handled; mirrored or transposed orientations,
                // and any EXIF read error, leave rot at 0.
                rot = ori == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : ori == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : ori == androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
        } catch (Exception ignored) {
        }

        // Capped at 1 so small images are never enlarged; continuing the example, 1024 / 2000
        // gives a scale of 0.512 and a 1024px long side.
        float scale = Math.min(1f, (float) maxPx / Math.max(bmp.getWidth(), bmp.getHeight()));
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postScale(scale, scale);
        // Rotation is applied after scaling, so maxPx bounds the long side whichever way the photo
        // ends up facing.
        if (rot != 0) m.postRotate(rot);
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight(), m, true);

        File dir = new File(c.getCacheDir(), "uploads");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // A millisecond timestamp gives each compressed photo its own name in the uploads folder.
        File f = new File(dir, "foto_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(f)) {
            out.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, os);
        }
        return f;
    }

    /** URI (FileProvider) de um arquivo novo no cache para a câmera gravar a foto nele.
     *  O nome do arquivo parte de um timestamp, nunca de input externo. */
    @NonNull
    public static Uri cameraOutput(@NonNull Context c) {
        File dir = new File(c.getCacheDir(), "uploads");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File f = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        // The returned content URI is what is handed to the camera intent; the file itself exists
        // only once the camera writes to it.
        return FileProvider.getUriForFile(c, authority(c), f);
    }

    /** Abre um arquivo de cache em outro app (open-in); sem app, compartilha. */
    public static void open(@NonNull Activity a, @NonNull File f, @NonNull String mime) {
        Uri uri = FileProvider.getUriForFile(a, authority(a), f);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, mime);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ActivityNotFoundException means no installed app accepts ACTION_VIEW for this MIME type,
        // so the share sheet is offered instead.
        try {
            a.startActivity(i);
        } catch (ActivityNotFoundException e) {
            share(a, f, mime);
        }
    }

    /** Compartilha um arquivo de cache via seletor do sistema (share-sheet). */
    public static void share(@NonNull Activity a, @NonNull File f, @NonNull String mime) {
        Uri uri = FileProvider.getUriForFile(a, authority(a), f);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(mime);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser title is shown in the system share sheet; the read grant on the inner intent
        // lets the target app open the URI.
        a.startActivity(Intent.createChooser(i, "Compartilhar"));
    }

    /** Envia um PDF de cache ao serviço de impressão do Android. */
    public static void print(@NonNull Activity a, @NonNull File pdf, @NonNull String jobName,
                             @NonNull android.print.PrintAttributes attrs) {
        android.print.PrintManager pm = (android.print.PrintManager) a.getSystemService(Context.PRINT_SERVICE);
        pm.print(jobName, new android.print.PrintDocumentAdapter() {
            @Override
            public void onLayout(android.print.PrintAttributes old, android.print.PrintAttributes novo,
                                 android.os.CancellationSignal cancel, LayoutResultCallback cb,
                                 android.os.Bundle extras) {
                // The page count is left unknown and the layout is reported as changed, so the
                // framework always asks for the content.
                cb.onLayoutFinished(new android.print.PrintDocumentInfo.Builder(pdf.getName())
                        .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor dest,
                                android.os.CancellationSignal cancel, WriteResultCallback cb) {
                // Copies the whole PDF whatever pages are requested, and reports ALL_PAGES; any IO
                // error is passed on through onWriteFailed.
                try (InputStream in = new java.io.FileInputStream(pdf);
                     OutputStream os = new FileOutputStream(dest.getFileDescriptor())) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    cb.onWriteFinished(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES});
                } catch (Exception e) {
                    cb.onWriteFailed(e.getMessage());
                }
            }
        }, attrs);
    }

    /** Abre uma URL em um app do sistema. */
    public static void openUrl(@NonNull Activity a, @NonNull String url) {
        try {
            // Uri.parse does no validation, so a malformed URL reaches the system and can end in
            // the same not-found branch.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Dialogs.toast(a, "Nenhum aplicativo disponível para abrir: " + url);
        }
    }
}
