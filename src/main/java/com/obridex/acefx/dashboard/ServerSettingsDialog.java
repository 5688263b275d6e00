/*
 * Holds two modal JavaFX dialogs for the server settings: a password gate and the settings form.
 * The gate hashes what the user types with the same SHA-256 helper that the form uses for a new
 * password, so a digest saved from the form can later unlock the gate. Both dialogs attach an
 * event filter to their OK button, and it consumes the click to keep the dialog open while input
 * is wrong. In the form, Save checks the fields first, then the password, then asks for a Study
 * UID confirmation, and only then does the result converter build the normalized Settings. Port
 * normalization and hashing are shared, so validation checks exactly the text that is returned.
 */
package com.obridex.acefx.dashboard;

import com.obridex.acefx.BrandFonts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * The settings-password gate and the settings form.
 *
 * <p>The gate compares against the saved SHA-256; with no saved password there is nothing to
 * compare, and the form asks for a new password before it saves. Saved changes take effect only
 * after PACS Ace restarts. Switching to {@code STUDY_UID} mode asks for confirmation, since the
 * old puru-online app cannot report on studies sent that way.
 */
final class ServerSettingsDialog {

    /**
     * Applies only when a new password is being set; for example, "abcde" has 5 characters and is
     * rejected.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Matched against the trimmed text, so surrounding spaces pass and are stripped later; 17
     * characters fail.
     */
    private static final Pattern AE_TITLE = Pattern.compile("[A-Za-z0-9_ \\-]{1,16}");

    /**
     * These are the two values written to Settings.studyIdentityMode; comparisons with the saved
     * value ignore case.
     */
    private static final String MODE_PATIENT_STUDY_ID = "PATIENT_STUDY_ID";
    private static final String MODE_UID = "STUDY_UID";

    private ServerSettingsDialog() {}

    /** True when the user entered the settings password. */
    static boolean unlock(Window owner, String savedSha256) {
        // A blank saved digest counts as unset: no password unlocks the form, which then requires
        // one to be chosen. Saved digests are trimmed and lowercased to match HexFormat's
        // lowercase output.
        if (savedSha256 == null || savedSha256.isBlank()) {
            return true;
        }
        String expected = savedSha256.trim().toLowerCase();
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("PACS Ace");
        dialog.setHeaderText("Enter the settings password");

        PasswordField field = new PasswordField();
        field.setPromptText("Password");
        Label error = new Label();
        error.setStyle("-fx-text-fill: #d64545;");
        GridPane grid = grid();
        grid.add(field, 0, 0);
        grid.add(error, 0, 1);
        dialog.getDialogPane().setContent(grid);
        ButtonType ok = new ButtonType("Unlock", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(ok, ButtonType.CANCEL);

        // Keep the dialog open on a wrong password.
        Node okButton = dialog.getDialogPane().lookupButton(ok);
        // The filter runs before the dialog closes, so consuming the event keeps it open; an empty
        // field is hashed as the empty string.
        okButton.addEventFilter(ActionEvent.ACTION, e -> {
            if (!matches(field.getText(), expected)) {
                error.setText("Wrong password");
                field.clear();
                e.consume();
            }
        });
        // Only the Unlock button gives a non-null result, so Cancel or closing the window gives an
        // empty Optional and returns false.
        dialog.setResultConverter(b -> b == ok ? "ok" : null);
        field.requestFocus();
        return dialog.showAndWait().isPresent();
    }

    /** Shows the editable form. Returns the settings to persist (password null = unchanged). */
    static Optional<DashboardData.Settings> edit(Window owner, DashboardData.Settings current) {
        Dialog<DashboardData.Settings> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("PACS Ace");
        dialog.setHeaderText("Server settings\nChanges take effect after PACS Ace restarts.");

        TextField ae = new TextField(current.aeTitle());
        TextField ports = new TextField(current.dicomPorts());
        ports.setPromptText("104  (or 104,11112)");

        // Editable by hand as well as through the folder picker.
        TextField storage = new TextField(current.storageDir());
        storage.setPrefColumnCount(28);
        Button browse = new Button("Browse…");
        // The chooser opens at the typed folder only if that folder exists; a picked path gets
        // forward slashes, matching the form's result.
        browse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            File start = new File(storage.getText());
            if (start.isDirectory()) {
                chooser.setInitialDirectory(start);
            }
            File picked = chooser.showDialog(owner);
            if (picked != null) {
                storage.setText(picked.getAbsolutePath().replace('\\', '/'));
            }
        });

        ComboBox<String> mode = new ComboBox<>();
        mode.getItems().addAll(MODE_PATIENT_STUDY_ID, MODE_UID);
        // Any saved value other than STUDY_UID in any case, null included, preselects
        // PATIENT_STUDY_ID.
        mode.setValue(MODE_UID.equalsIgnoreCase(current.studyIdentityMode()) ? MODE_UID : MODE_PATIENT_STUDY_ID);
        // The converter only changes the labels shown; the selected value stays one of the two
        // mode constants.
        mode.setConverter(new StringConverter<>() {
            @Override
            public String toString(String m) {
                return MODE_UID.equals(m) ? "Study instance UID (new)" : "Patient ID + Study ID (default)";
            }

            @Override
            public String fromString(String s) {
                return s;
            }
        });

        // Monospace where the value is an identifier.
        String mono = BrandFonts.monoStyle();
        ae.setStyle(mono);
        ports.setStyle(mono);
        storage.setStyle(mono);

        // A null or blank saved digest means no password exists yet, so validatePassword requires
        // new-password input.
        boolean passwordRequired = current.passwordSha256() == null || current.passwordSha256().isBlank();
        PasswordField newPassword = new PasswordField();
        newPassword.setPromptText(passwordRequired ? "Choose a settings password" : "Leave blank to keep the current one");
        PasswordField confirmPassword = new PasswordField();
        confirmPassword.setPromptText("Type the new password again");

        Label error = new Label();
        error.setStyle("-fx-text-fill: #d64545;");
        error.setWrapText(true);

        GridPane grid = grid();
        grid.addRow(0, new Label("AE title"), ae);
        grid.addRow(1, new Label("DICOM port(s)"), ports);
        grid.addRow(2, new Label("Storage folder"), storage, browse);
        grid.addRow(3, new Label("Study identity"), mode);
        grid.addRow(4, new Label("New password"), newPassword);
        grid.addRow(5, new Label("Confirm password"), confirmPassword);
        grid.add(error, 0, 6, 3, 1);
        dialog.getDialogPane().setContent(grid);

        ButtonType save = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);

        Node saveButton = dialog.getDialogPane().lookupButton(save);
        // Checks run in this order: fields, then password, then the UID confirmation; any failure
        // or a declined confirmation keeps the form open with its input intact.
        saveButton.addEventFilter(ActionEvent.ACTION, e -> {
            String problem = validate(ae.getText(), ports.getText(), storage.getText());
            if (problem == null) {
                problem = validatePassword(newPassword.getText(), confirmPassword.getText(), passwordRequired);
            }
            if (problem != null) {
                error.setText(problem);
                e.consume();
                return;
            }
            // Confirmation is asked only when switching into STUDY_UID; keeping STUDY_UID or
            // switching back to PATIENT_STUDY_ID asks nothing.
            if (MODE_UID.equals(mode.getValue()) && !MODE_UID.equalsIgnoreCase(current.studyIdentityMode())) {
                if (!confirmUidMode(owner)) {
                    e.consume();
                }
            }
        });

        // For example, " pacs1 " becomes "PACS1" and "104, 11112" becomes "104,11112"; a blank new
        // password gives null, meaning keep the current one, and otherwise its lowercase SHA-256
        // hex.
        dialog.setResultConverter(b -> b != save ? null
                : new DashboardData.Settings(
                        ae.getText().trim().toUpperCase(),
                        normalizePorts(ports.getText()),
                        storage.getText().trim().replace('\\', '/'),
                        mode.getValue(),
                        newPassword.getText().isEmpty() ? null : sha256(newPassword.getText())));
        // Empty on Cancel or close; on Save the filter has already accepted the input.
        return dialog.showAndWait();
    }

    /** First problem with the form, or null when it validates. */
    private static String validate(String ae, String ports, String storage) {
        if (ae == null || !AE_TITLE.matcher(ae.trim()).matches()) {
            return "AE title: 1–16 characters (letters, digits, space, _ or -).";
        }
        // Normalizing first means stray spaces and commas don't count; input of " , " normalizes
        // to "" and is rejected.
        String normalized = normalizePorts(ports);
        if (normalized.isEmpty()) {
            return "Enter at least one DICOM port.";
        }
        // Each entry must parse as an int in 1–65535; "10a" fails as not a number, and "0" or
        // "70000" fails as out of range.
        for (String p : normalized.split(",")) {
            int port;
            try {
                port = Integer.parseInt(p);
            } catch (NumberFormatException ex) {
                return "DICOM port \"" + p + "\" is not a number.";
            }
            if (port < 1 || port > 65535) {
                return "DICOM port " + port + " is out of range (1–65535).";
            }
        }
        if (storage == null || storage.isBlank()) {
            return "Choose a storage folder.";
        }
        // A missing folder, with any missing parents, is created here during validation, before
        // the UID confirmation can still cancel the save.
        File dir = new File(storage.trim());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "Storage folder does not exist and could not be created.";
        }
        if (!dir.canWrite()) {
            return "PACS Ace cannot write to that storage folder.";
        }
        return null;
    }

    private static String validatePassword(String password, String confirm, boolean required) {
        // Both fields empty keeps the current password, where one is saved. A confirmation typed
        // alone fails the length check.
        if (password.isEmpty() && confirm.isEmpty() && !required) {
            return null; // keep the current password
        }
        // When a password is required, both fields being empty ends up here with the length
        // message.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return "New password: at least " + MIN_PASSWORD_LENGTH + " characters.";
        }
        // The confirmation must match exactly, without trimming, so a trailing space makes the two
        // differ.
        if (!password.equals(confirm)) {
            return "New password and confirmation do not match.";
        }
        return null;
    }

    /** "104, 11112" → "104,11112" — one canonical comma list. */
    private static String normalizePorts(String ports) {
        if (ports == null) {
            return "";
        }
        // The split uses runs of commas and whitespace; a leading separator gives an empty first
        // element, which the filter drops. For example, " 104 ,,11112" becomes "104,11112".
        return String.join(",", Arrays.stream(ports.split("[,\\s]+"))
                .filter(s -> !s.isBlank())
                .toList());
    }

    private static boolean confirmUidMode(Window owner) {
        ButtonType yes = new ButtonType("Switch to Study UID", ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.WARNING, "", yes, ButtonType.CANCEL);
        alert.initOwner(owner);
        alert.setTitle("PACS Ace");
        alert.setHeaderText("Only switch if every doctor reports from puru-online-radiology");
        alert.setContentText("In Study UID mode new studies are sent online under a new document id. "
                + "The old puru-online app cannot report on them correctly and could attach a report "
                + "to the wrong patient.");
        // Only the Switch button returns true; Cancel or closing the alert returns false.
        return alert.showAndWait().filter(b -> b == yes).isPresent();
    }

    private static boolean matches(String password, String expectedSha256) {
        // Compares the two hex strings as bytes with MessageDigest.isEqual; a saved digest of any
        // length other than 64 characters never matches.
        return MessageDigest.isEqual(
                sha256(password == null ? "" : password).getBytes(StandardCharsets.US_ASCII),
                expectedSha256.getBytes(StandardCharsets.US_ASCII));
    }

    private static String sha256(String text) {
        try {
            // UTF-8 bytes in, 64 lowercase hex characters out; this is the format that unlock
            // compares against after lowercasing the saved digest.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this branch only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * The shared spacing and padding used by both the gate and the form.
     */
    private static GridPane grid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 20, 10, 20));
        return grid;
    }
}
