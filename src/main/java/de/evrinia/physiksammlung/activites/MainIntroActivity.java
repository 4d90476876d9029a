/*
 * Shows the first-launch introduction that MainActivity starts once. Entries are registered in a
 * fixed order, each built with a title, an optional text, a drawable and two colours. The second
 * entry also carries the camera and external storage permissions, which its text asks the user to
 * grant. The entry about launcher shortcuts is added only on API 25 and higher, the same condition
 * under which MainActivity registers those shortcuts. Back is swallowed, so the only way out is
 * through the sequence itself.
 */
package de.evrinia.physiksammlung.activites;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;

import com.heinrichreimersoftware.materialintro.c.c;

import de.evrinia.physiksammlung.R;

public class MainIntroActivity extends com.heinrichreimersoftware.materialintro.a.a_2 {

    /**
     * Passed only with the QR code entry, whose text explains why camera and storage access are
     * needed.
     */
    private final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Empty on purpose: Back does nothing while the introduction is showing.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(1);
        a(true);
        a(new c.a_2().a("Willkommen zur Physiksammlung der Beispielschule").c(R.drawable.ic_launcher).a(R.color.colorPrimary).b(R.color.colorPrimaryDark).a());
        a(new c.a_2().a("QR Code scannen").b("Einfach den QR Code scannen und die Gebrauchsanleitung des Gerätes wird sofort angezeigt.\nDoch wir benötigen dafür Ihre Erlaubnis, um auf die Kamera und den Speicher zugreifen zu können.").c(R.drawable.qrcode_scan_intro).a(R.color.material_red).b(R.color.material_redd).a(permissions).a());
        a(new c.a_2().a("Experimente").b("Alle Experimente, in einer App. Einfacher geht`s nicht.").c(R.drawable.flask_intro).a(R.color.material_blue).b(R.color.material_blued).a());
        a(new c.a_2().a("Geräte").b("Nicht die verstaubten Gerätekarten in der Sammlung lesen. Sie sind nun digital und mobil. Immer dabei.").c(R.drawable.memory_intro).a(R.color.material_teal).b(R.color.material_teald).a());
        a(new c.a_2().a("Kategorien").b("Ordnung ist wichtig! Deshalb gibt`s auch hier die bekannten Kategorien aus der Sammlung.").c(R.drawable.apps).a(R.color.material_dorange).b(R.color.material_doranged).a());
        a(new c.a_2().a("Verwaltung").b("Experimente und Geräte hinzufügen, verändern oder löschen. Alles mit nur einem Klick.").c(R.drawable.settings_intro).a(R.color.material_bgrey).b(R.color.material_bgreyd).a());
        // Same API level check that MainActivity uses before creating its shortcuts, so this hint
        // is shown only where they exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            a(new c.a_2().a("Noch ein kleiner Hinweis").b("Mit den eigebauten Launcher-Shortcuts können Sie z.B. direkt einen QR-Code Scan starten, ohne die App manuell öffnen zu müssen.").c(R.drawable.share_intro).a(R.color.material_purple).b(R.color.material_purpled).a());
        }
        a(new c.a_2().a("Fertig").b("Los geht`s").c(R.drawable.check_intro).a(R.color.colorPrimary).b(R.color.colorPrimaryDark).a());
    }
}
