/*
 * Walks the settings dialog of a freshly set-up server that has no settings password. The dialog
 * rejects an out-of-range port, then demands a new password before it saves. It writes the
 * upper-cased AE title only to the settings table. From then on it asks for that password before
 * opening the form, and refuses the default AE title as a password.
 */
package com.obridex.acefx;

import static com.obridex.acefx.Desktop.awaitFx;
import static com.obridex.acefx.Desktop.click;
import static com.obridex.acefx.Desktop.dialog;
import static com.obridex.acefx.Desktop.fx;
import static com.obridex.acefx.Desktop.nodes;
import static com.obridex.acefx.Desktop.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.services.VariableFactoryService;

import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class SettingsDialogTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    VariableFactoryService variables;

    @Autowired
    PuruPropertyRepository properties;

    @Test
    void aFreshInstallChoosesItsPasswordWhenSavingANewAeTitleForTheNextStartAndThenNeedsIt() throws Exception {
        try (Desktop desktop = new Desktop(context)) {
            desktop.setUpHospital("", variables.getStorageDir());
            Scene scene = desktop.startedScene();

            // no password saved yet: the form opens at once and asks for one
            click(scene, "Settings…");
            DialogPane form = dialog("Server settings");
            List<TextField> fields = fx(() -> nodes(form, TextField.class));
            // nodes matches the exact class, so PasswordField, a TextField subclass, is left out.
            // The first two fields are the AE title and the ports.
            TextField ae = fields.get(0);
            TextField ports = fields.get(1);
            // The settings rows hold an empty AE title and empty ports, yet the form fills in
            // PuruPacsAce and the test port.
            assertEquals("PuruPacsAce", fx(ae::getText));
            assertEquals(String.valueOf(DICOM_PORT), fx(ports::getText));
            fx(() -> {
                ports.setText("99999");
                ae.setText("newae");
                return null;
            });
            press(form, "Save");
            // Valid ports are 1 to 65535. The port error for 99999 is shown while the password is
            // still empty.
            awaitFx(() -> errorShown(form, "DICOM port 99999 is out of range (1–65535)."));
            fx(() -> {
                ports.setText(String.valueOf(DICOM_PORT));
                return null;
            });
            press(form, "Save");
            awaitFx(() -> errorShown(form, "New password: at least 6 characters."));
            assertTrue(fx(() -> form.getScene().getWindow().isShowing()));
            // The form stays open and the AE title row is still empty, so neither refused Save
            // wrote the new title.
            assertEquals("", properties.findById("ae_title").orElseThrow().getValue());

            fx(() -> {
                // Every password field of the form gets the same text, so a confirmation field
                // would match the first.
                nodes(form, PasswordField.class).forEach(f -> f.setText("lakeview-pw"));
                return null;
            });
            press(form, "Save");
            DialogPane saved = dialog("Settings saved");
            assertEquals("Close and start PACS Ace again to apply them.", fx(saved::getContentText));
            press(saved, "OK");
            // The title is saved upper-cased, while the running variables keep the old one until
            // the program starts again.
            assertEquals("NEWAE", properties.findById("ae_title").orElseThrow().getValue());
            assertEquals("PuruPacsAce", variables.getAeTitle());
            assertEquals(String.valueOf(DICOM_PORT), properties.findById("dicom_server_ports").orElseThrow().getValue());

            // now the chosen password, and only it, opens the settings
            click(scene, "Settings…");
            DialogPane unlock = dialog("Enter the settings password");
            PasswordField password = fx(() -> nodes(unlock, PasswordField.class).get(0));
            fx(() -> {
                // The default AE title is tried as a password first and must be refused.
                password.setText("PuruPacsAce");
                return null;
            });
            press(unlock, "Unlock");
            awaitFx(() -> nodes(unlock, Label.class).get(0).getText().equals("Wrong password"));
            fx(() -> {
                password.setText("lakeview-pw");
                return null;
            });
            press(unlock, "Unlock");
            // Only the chosen password opens the form again; Cancel then closes it.
            press(dialog("Server settings"), "Cancel");
        }
    }

    /**
     * True when any Label of the form's content has exactly this text. Call it on the FX thread,
     * as awaitFx does.
     */
    private static boolean errorShown(DialogPane form, String error) {
        return nodes(form, Label.class).stream().anyMatch(l -> error.equals(l.getText()));
    }
}
